/*
 * Shows a math model in a document window's tree as five folders under the root, in a fixed order,
 * and fills each folder from the model. The math description and the annotation are split into
 * lines, and the geometry is described through GeometryWindowManager.describe. The simulations and
 * output-functions folders are left empty. The model is the superclass's document cast back to
 * MathModel.
 */
package cbit.vcell.client;

import cbit.vcell.client.desktop.biomodel.DocumentEditorTreeModel;
import cbit.vcell.client.desktop.biomodel.DocumentEditorTreeModel.DocumentEditorTreeFolderClass;
import cbit.vcell.client.desktop.biomodel.DocumentEditorTreeModel.DocumentEditorTreeFolderNode;
import cbit.vcell.mathmodel.MathModel;

import java.util.List;

/**
 * Manages a window that shows one MathModel: its math description, geometry, simulations, output functions and
 * annotation.
 */
public class MathModelWindowManager extends DocumentWindowManager {

	public MathModelWindowManager(RequestManager requestManager, MathModel mathModel) {
		super(requestManager, mathModel);
	}

	public MathModel getMathModel() {
		return (MathModel) getVCDocument();
	}

	@Override
	protected void addFolders(DocumentEditorTreeModel treeModel) {
		// The order of this array is the order in which the folders appear under the root.
		for (DocumentEditorTreeFolderClass folder : new DocumentEditorTreeFolderClass[] {
				DocumentEditorTreeFolderClass.MATH_VCML_NODE, DocumentEditorTreeFolderClass.MATH_GEOMETRY_NODE,
				DocumentEditorTreeFolderClass.MATH_SIMULATIONS_NODE,
				DocumentEditorTreeFolderClass.MATH_OUTPUT_FUNCTIONS_NODE,
				DocumentEditorTreeFolderClass.MATH_ANNOTATION_NODE }) {
			treeModel.addFolder(treeModel.getRootNode(), folder, null);
		}
	}

	@Override
	protected List<?> getFolderObjects(DocumentEditorTreeFolderNode folder) {
		MathModel mathModel = getMathModel();
		// Any folder class not listed here, including simulations and output functions, falls to
		// the default and gets an empty list.
		return switch (folder.folderClass()) {
			case MATH_VCML_NODE -> lines(mathModel.getMathDescription());
			case MATH_GEOMETRY_NODE -> GeometryWindowManager.describe(mathModel.getGeometry());
			case MATH_ANNOTATION_NODE -> lines(mathModel.getDescription());
			// the math description declares no output functions of its own; simulations have their own view
			default -> List.of();
		};
	}

	/**
	 * Blank or whitespace-only text gives no entries rather than one empty line. Otherwise each
	 * line break starts a new entry: "a\nb" gives [a, b].
	 */
	private static List<String> lines(String text) {
		return text.isBlank() ? List.of() : text.lines().toList();
	}
}
