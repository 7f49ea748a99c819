package cbit.vcell.client.desktop.biomodel.pathway.shapes;

import cbit.gui.graph.GraphModel;
import cbit.gui.graph.Shape;
import cbit.vcell.biomodel.BioModel;

import java.awt.Color;

import org.calvotec.pathway.BioPaxObject;
import org.calvotec.pathway.PathwayModel;

/**
 * A plain stand-in for the diagram drawing: a BioModel's pathway objects as labelled boxes in a grid, a few to a row.
 */
public class PathwayGraphModel extends GraphModel {
	private static final int COLUMNS = 4;
	private static final Color FILL = new Color(0xE8D8F0);

	private PathwayModel pathwayModel = null;

	/** Draws the BioModel's pathway. */
	public void setBioModel(BioModel bioModel) {
		setPathwayModel(null == bioModel ? null : bioModel.getPathwayModel());
	}

	public void setPathwayModel(PathwayModel pathwayModel) {
		this.pathwayModel = pathwayModel;
		refreshAll();
	}

	@Override
	public void refreshAll() {
		clearShapes();
		if (null == pathwayModel) {
			return;
		}
		int index = 0;
		for (BioPaxObject object : pathwayModel.getBiopaxObjects()) {
			String label = null != object.getName() && !object.getName().isBlank() ? object.getName() : object.getID();
			addShape(new Shape(object, label, FILL), index % COLUMNS, index / COLUMNS);
			index++;
		}
	}
}
