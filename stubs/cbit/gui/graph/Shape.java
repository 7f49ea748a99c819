package cbit.gui.graph;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;

/**
 * A plain stand-in for the diagram drawing: one model object drawn as a labelled box, placed by its space manager.
 */
public class Shape {
	/** Where a shape sits in its diagram and how large it is. */
	public static class SpaceManager {
		private Point relPos = new Point();
		private final Dimension size;

		SpaceManager(Dimension size) {
			this.size = size;
		}

		public Point getRelPos() {
			return relPos;
		}

		public void setRelPos(Point relPos) {
			this.relPos = relPos;
		}

		public Dimension getSize() {
			return size;
		}
	}

	/** Every box has this size; a longer label is cut short when painted. */
	public static final Dimension BOX = new Dimension(150, 32);

	private final Object modelObject;
	private final String label;
	private final Color fill;
	private final SpaceManager spaceManager = new SpaceManager(BOX);

	public Shape(Object modelObject, String label, Color fill) {
		this.modelObject = modelObject;
		this.label = label;
		this.fill = fill;
	}

	public Object getModelObject() {
		return modelObject;
	}

	public String getLabel() {
		return label;
	}

	public Color getFill() {
		return fill;
	}

	public SpaceManager getSpaceManager() {
		return spaceManager;
	}
}
