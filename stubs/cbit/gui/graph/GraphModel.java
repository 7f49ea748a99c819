package cbit.gui.graph;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A plain stand-in for the diagram drawing: the shapes of one diagram, one per model object, rebuilt from the model
 * by {@link #refreshAll()} and placed in a simple grid of columns.
 */
public abstract class GraphModel {
	/** The space between two boxes, and around the grid. */
	public static final int GAP = 16;

	private final List<Shape> shapes = new ArrayList<>();
	private final Map<Object, Shape> shapesByObject = new IdentityHashMap<>();

	/** The shapes, in the order they were added. */
	public List<Shape> getShapes() {
		return Collections.unmodifiableList(shapes);
	}

	/** The shape drawing the object, or null. */
	public Shape getShapeFromModelObject(Object modelObject) {
		return shapesByObject.get(modelObject);
	}

	/** Drops every shape and makes them again from the model. */
	public abstract void refreshAll();

	protected void clearShapes() {
		shapes.clear();
		shapesByObject.clear();
	}

	/** Adds a shape at the given grid cell. */
	protected void addShape(Shape shape, int column, int row) {
		shape.getSpaceManager().setRelPos(new Point(GAP + column * (Shape.BOX.width + GAP),
				GAP + row * (Shape.BOX.height + GAP)));
		shapes.add(shape);
		shapesByObject.put(shape.getModelObject(), shape);
	}
}
