package cbit.vcell.client.desktop.biomodel;

import cbit.vcell.mapping.SimulationContext;

import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * The navigation tree of a document window: the document at the root, and under it the folders of its kind, an
 * application's folders under the application's own node.
 */
@SuppressWarnings("serial")
public class DocumentEditorTreeModel extends DefaultTreeModel {

	/** The folders of the three kinds of document, each with the name it is shown under. */
	public enum DocumentEditorTreeFolderClass {
		// a BioModel's physiology
		MODEL_NODE("Physiology"),
		STRUCTURES_NODE("Structures"),
		SPECIES_NODE("Species"),
		MOLECULAR_TYPES_NODE("Molecules"),
		OBSERVABLES_NODE("Observables"),
		REACTIONS_NODE("Reactions"),
		REACTION_DIAGRAM_NODE("Reaction Diagram"),
		// a BioModel's mathematics description
		BIOMODEL_PARAMETERS_NODE("Mathematics Description"),
		PARAMETERS_FUNCTIONS_NODE("Parameters and Functions"),
		PREDEFINED_SYMBOLS_NODE("Predefined Expressions"),
		MODEL_UNIT_SYSTEM_NODE("Model Unit System"),
		// a BioModel's applications, and the folders of each
		APPLICATIONS_NODE("Applications"),
		GEOMETRY_NODE("Geometry"),
		SPECIFICATIONS_NODE("Specifications"),
		PROTOCOLS_NODE("Protocols"),
		SIMULATIONS_NODE("Simulations"),
		PARAMETER_ESTIMATION_NODE("Parameter Estimation"),
		// a BioModel's pathway
		PATHWAY_NODE("Pathway"),
		PATHWAY_DIAGRAM_NODE("Pathway Diagram"),
		PATHWAY_OBJECTS_NODE("Pathway Objects"),
		BIOPAX_SUMMARY_NODE("BioPAX Summary"),
		BIOPAX_TREE_NODE("BioPAX Tree"),
		PATHWAY_LOOKUP_NODE("Pathway Lookup"),
		// a MathModel
		MATH_VCML_NODE("VCML"),
		MATH_GEOMETRY_NODE("Geometry"),
		MATH_SIMULATIONS_NODE("Simulations"),
		MATH_OUTPUT_FUNCTIONS_NODE("Output Functions"),
		MATH_ANNOTATION_NODE("Annotation");

		private final String title;

		DocumentEditorTreeFolderClass(String title) {
			this.title = title;
		}

		/** The name the folder is shown under. */
		public String getTitle() {
			return title;
		}
	}

	/**
	 * A node of the tree: a folder (the root and an application's own node have no folder class), the name shown,
	 * and the application it belongs to (null outside the applications).
	 */
	public record DocumentEditorTreeFolderNode(DocumentEditorTreeFolderClass folderClass, String name,
			SimulationContext application) {

		/** The place in the editor this node stands for. */
		public SelectionManager.ActiveView activeView() {
			return new SelectionManager.ActiveView(application, folderClass, null);
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/** A tree holding only the document's node, named after it. */
	public DocumentEditorTreeModel(String documentName) {
		super(new DefaultMutableTreeNode(new DocumentEditorTreeFolderNode(null, documentName, null)));
	}

	public DefaultMutableTreeNode getRootNode() {
		return (DefaultMutableTreeNode) getRoot();
	}

	/** Adds a folder under the parent, shown by its class's title. */
	public DefaultMutableTreeNode addFolder(DefaultMutableTreeNode parent, DocumentEditorTreeFolderClass folderClass,
			SimulationContext application) {
		return add(parent, new DocumentEditorTreeFolderNode(folderClass, folderClass.getTitle(), application));
	}

	/** Adds an application's own node, named after it, under the parent. */
	public DefaultMutableTreeNode addApplication(DefaultMutableTreeNode parent, SimulationContext application) {
		return add(parent, new DocumentEditorTreeFolderNode(null, application.getName(), application));
	}

	private DefaultMutableTreeNode add(DefaultMutableTreeNode parent, DocumentEditorTreeFolderNode folder) {
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(folder);
		insertNodeInto(node, parent, parent.getChildCount());
		return node;
	}

	/** Renames the root after the document was saved under another name. */
	public void setDocumentName(String documentName) {
		valueForPathChanged(new TreePath(getRoot()), new DocumentEditorTreeFolderNode(null, documentName, null));
	}

	/** The path of the node showing the view's folder (its application's own node when it names no folder), or null. */
	public TreePath findPath(SelectionManager.ActiveView view) {
		if (view == null) {
			return null;
		}
		for (Enumeration<TreeNode> nodes = getRootNode().breadthFirstEnumeration(); nodes.hasMoreElements();) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
			DocumentEditorTreeFolderNode folder = (DocumentEditorTreeFolderNode) node.getUserObject();
			if (folder.folderClass() == view.getDocumentEditorTreeFolderClass()
					&& (folder.application() == view.getSimulationContext() || null == view.getSimulationContext())) {
				return new TreePath(node.getPath());
			}
		}
		return null;
	}
}
