/*
 * Builds the navigation tree of a BioModel window and supplies what each folder shows. The
 * window's layout and its richer views come from a BioModelEditor that is made lazily. addFolders
 * lays out four fixed top folders and one node per application. Each folder under an application
 * carries that application. getFolderObjects uses it to read per-application data, and
 * createFolderView falls back to the superclass's plain list whenever the editor has no view of
 * its own.
 */
package cbit.vcell.client;

import cbit.vcell.biomodel.BioModel;
import cbit.vcell.client.desktop.biomodel.BioModelEditor;
import cbit.vcell.client.desktop.biomodel.DocumentEditorTreeModel;
import cbit.vcell.client.desktop.biomodel.DocumentEditorTreeModel.DocumentEditorTreeFolderClass;
import cbit.vcell.client.desktop.biomodel.DocumentEditorTreeModel.DocumentEditorTreeFolderNode;
import cbit.vcell.mapping.SimulationContext;
import cbit.vcell.model.Model;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Manages a window that shows one BioModel: its physiology, mathematics description, applications (each with its
 * geometry, specifications, protocols, simulations and parameter estimation) and pathway.
 */
public class BioModelWindowManager extends DocumentWindowManager {
	/**
	 * Made on first use. No initializer: the superclass's constructor already shows the document's own node, and an
	 * initializer would run after it.
	 */
	private BioModelEditor editor;

	public BioModelWindowManager(RequestManager requestManager, BioModel bioModel) {
		super(requestManager, bioModel);
	}

	private BioModelEditor getEditor() {
		if (editor == null) {
			// The editor gets a supplier rather than a document manager, so it reads the current
			// one on each use, which is null while signed out. It is handed super.getComponent()
			// because this class's getComponent calls getEditor, which would recurse while editor
			// is still null.
			editor = new BioModelEditor(getBioModel(), getSelectionManager(),
					() -> getRequestManager().getDocumentManager(), (JComponent) super.getComponent());
		}
		return editor;
	}

	/** The biochemistry summary on the document's row, the editor's own view of a folder that has one, else the plain
	 *  list of its objects. */
	@Override
	protected JComponent createFolderView(DefaultMutableTreeNode node) {
		// Every node, the root included, is expected to carry a DocumentEditorTreeFolderNode; the
		// root's folder class may be null.
		DocumentEditorTreeFolderClass folderClass = ((DocumentEditorTreeFolderNode) node.getUserObject()).folderClass();
		JComponent view = node.isRoot() ? getEditor().getBiochemistrySummary()
				: folderClass == null ? null : getEditor().createFolderView(folderClass);
		return view != null ? view : super.createFolderView(node);
	}

	/** The navigation tree and folder views, with the bottom tabs below them. */
	@Override
	public Component getComponent() {
		return getEditor().getComponent();
	}

	@Override
	public void documentSaved() {
		super.documentSaved();
		// The superclass reacts to the save first, then the editor updates its own views.
		getEditor().documentSaved();
	}

	public BioModel getBioModel() {
		return (BioModel) getVCDocument();
	}

	@Override
	protected void addFolders(DocumentEditorTreeModel treeModel) {
		DefaultMutableTreeNode root = treeModel.getRootNode();
		// The third argument ties a folder to an application; it is null for the document-wide
		// folders of physiology, mathematics and pathway.
		DefaultMutableTreeNode physiology = treeModel.addFolder(root, DocumentEditorTreeFolderClass.MODEL_NODE, null);
		for (DocumentEditorTreeFolderClass folder : new DocumentEditorTreeFolderClass[] {
				DocumentEditorTreeFolderClass.STRUCTURES_NODE, DocumentEditorTreeFolderClass.SPECIES_NODE,
				DocumentEditorTreeFolderClass.MOLECULAR_TYPES_NODE, DocumentEditorTreeFolderClass.OBSERVABLES_NODE,
				DocumentEditorTreeFolderClass.REACTIONS_NODE, DocumentEditorTreeFolderClass.REACTION_DIAGRAM_NODE }) {
			treeModel.addFolder(physiology, folder, null);
		}
		DefaultMutableTreeNode mathematics = treeModel.addFolder(root,
				DocumentEditorTreeFolderClass.BIOMODEL_PARAMETERS_NODE, null);
		for (DocumentEditorTreeFolderClass folder : new DocumentEditorTreeFolderClass[] {
				DocumentEditorTreeFolderClass.PARAMETERS_FUNCTIONS_NODE,
				DocumentEditorTreeFolderClass.PREDEFINED_SYMBOLS_NODE,
				DocumentEditorTreeFolderClass.MODEL_UNIT_SYSTEM_NODE }) {
			treeModel.addFolder(mathematics, folder, null);
		}
		DefaultMutableTreeNode applications = treeModel.addFolder(root, DocumentEditorTreeFolderClass.APPLICATIONS_NODE,
				null);
		// The tree gets one node per application that exists when the folders are built, in the
		// model's order.
		for (SimulationContext application : getBioModel().getSimulationContexts()) {
			DefaultMutableTreeNode node = treeModel.addApplication(applications, application);
			for (DocumentEditorTreeFolderClass folder : new DocumentEditorTreeFolderClass[] {
					DocumentEditorTreeFolderClass.GEOMETRY_NODE, DocumentEditorTreeFolderClass.SPECIFICATIONS_NODE,
					DocumentEditorTreeFolderClass.PROTOCOLS_NODE, DocumentEditorTreeFolderClass.SIMULATIONS_NODE,
					DocumentEditorTreeFolderClass.PARAMETER_ESTIMATION_NODE }) {
				// Passing the application here is what lets getFolderObjects read it back through
				// folder.application().
				treeModel.addFolder(node, folder, application);
			}
		}
		DefaultMutableTreeNode pathway = treeModel.addFolder(root, DocumentEditorTreeFolderClass.PATHWAY_NODE, null);
		for (DocumentEditorTreeFolderClass folder : new DocumentEditorTreeFolderClass[] {
				DocumentEditorTreeFolderClass.PATHWAY_DIAGRAM_NODE, DocumentEditorTreeFolderClass.PATHWAY_OBJECTS_NODE,
				DocumentEditorTreeFolderClass.BIOPAX_SUMMARY_NODE, DocumentEditorTreeFolderClass.BIOPAX_TREE_NODE,
				DocumentEditorTreeFolderClass.PATHWAY_LOOKUP_NODE }) {
			treeModel.addFolder(pathway, folder, null);
		}
	}

	@Override
	protected List<?> getFolderObjects(DocumentEditorTreeFolderNode folder) {
		Model model = getBioModel().getModel();
		// This is null for document-wide folders. Only the geometry and protocols cases
		// dereference it, and addFolders creates those folders only under an application.
		SimulationContext application = folder.application();
		List<Object> objects = new ArrayList<>();
		switch (folder.folderClass()) {
			case STRUCTURES_NODE -> objects.addAll(Arrays.asList(model.getStructures()));
			case SPECIES_NODE -> objects.addAll(Arrays.asList(model.getSpeciesContexts()));
			case MOLECULAR_TYPES_NODE -> objects.addAll(model.getRbmModelContainer().getMolecularTypeList());
			case OBSERVABLES_NODE -> objects.addAll(model.getRbmModelContainer().getObservableList());
			// Reaction steps are listed first, then the rule-based reaction rules.
			case REACTIONS_NODE -> {
				objects.addAll(Arrays.asList(model.getReactionSteps()));
				objects.addAll(model.getRbmModelContainer().getReactionRuleList());
			}
			case APPLICATIONS_NODE -> objects.addAll(Arrays.asList(getBioModel().getSimulationContexts()));
			case GEOMETRY_NODE -> objects.addAll(GeometryWindowManager.describe(application.getGeometry()));
			// This list comes from the shared model, not from the application, so every
			// application's specifications folder lists the same species and then the same
			// reactions.
			case SPECIFICATIONS_NODE -> {
				objects.addAll(Arrays.asList(model.getSpeciesContexts()));
				objects.addAll(Arrays.asList(model.getReactionSteps()));
			}
			case PROTOCOLS_NODE -> objects.addAll(Arrays.asList(application.getSimulationContextParameters()));
			default -> {
				// the editor's own views show the others; parameter estimation holds nothing of the document's
			}
		}
		// A new list is built on each call, and it is empty for folders that fall to the default
		// case.
		return objects;
	}
}
