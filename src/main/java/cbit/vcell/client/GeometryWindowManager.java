/*
 * Shows one geometry in a document window's tree as a single folder under the root, filled with
 * four lines of text built from the geometry's name, dimension, extent and origin. The geometry is
 * the superclass's document cast back to Geometry. describe is package-visible because
 * MathModelWindowManager uses it for a math model's geometry folder.
 */
package cbit.vcell.client;

import cbit.vcell.client.desktop.biomodel.DocumentEditorTreeModel;
import cbit.vcell.client.desktop.biomodel.DocumentEditorTreeModel.DocumentEditorTreeFolderClass;
import cbit.vcell.client.desktop.biomodel.DocumentEditorTreeModel.DocumentEditorTreeFolderNode;
import cbit.vcell.geometry.Geometry;

import java.util.List;

import org.calvotec.util.Extent;
import org.calvotec.util.Origin;

/**
 * Manages a window that shows one Geometry: its dimension, size and origin.
 */
public class GeometryWindowManager extends DocumentWindowManager {

	public GeometryWindowManager(RequestManager requestManager, Geometry geometry) {
		super(requestManager, geometry);
	}

	public Geometry getGeometry() {
		return (Geometry) getVCDocument();
	}

	@Override
	protected void addFolders(DocumentEditorTreeModel treeModel) {
		// There is only this one folder, so getFolderObjects never needs to ask which folder it
		// was given.
		treeModel.addFolder(treeModel.getRootNode(), DocumentEditorTreeFolderClass.GEOMETRY_NODE, null);
	}

	@Override
	protected List<?> getFolderObjects(DocumentEditorTreeFolderNode folder) {
		return describe(getGeometry());
	}

	/** A geometry in words: its name, dimension, size and origin. */
	static List<String> describe(Geometry geometry) {
		Extent extent = geometry.getExtent();
		Origin origin = geometry.getOrigin();
		// The three size axes are joined with a multiplication sign and the origin's axes with
		// commas. List.of gives an unmodifiable list, so callers cannot add lines to it.
		return List.of(geometry.getName(), "Dimension: " + geometry.getDimension(),
				"Size: " + extent.getX() + " \u00d7 " + extent.getY() + " \u00d7 " + extent.getZ(),
				"Origin: " + origin.getX() + ", " + origin.getY() + ", " + origin.getZ());
	}
}
