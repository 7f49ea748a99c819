package cbit.vcell.client;

import cbit.vcell.biomodel.BioModel;
import cbit.vcell.client.desktop.DocumentWindow;
import cbit.vcell.client.desktop.biomodel.DocumentEditorHelp;
import cbit.vcell.client.desktop.biomodel.DocumentEditorSubPanel;
import cbit.vcell.client.desktop.biomodel.DocumentEditorTreeModel;
import cbit.vcell.client.desktop.biomodel.DocumentEditorTreeModel.DocumentEditorTreeFolderClass;
import cbit.vcell.client.desktop.biomodel.DocumentEditorTreeModel.DocumentEditorTreeFolderNode;
import cbit.vcell.client.desktop.biomodel.FolderContentsPanel;
import cbit.vcell.client.desktop.biomodel.NavigationTreeStyle;
import cbit.vcell.client.desktop.biomodel.RunQueuePanel;
import cbit.vcell.client.desktop.biomodel.SelectionManager;
import cbit.vcell.client.desktop.biomodel.SimulationListPanel;
import cbit.vcell.geometry.Geometry;
import cbit.vcell.mapping.SimulationContext;
import cbit.vcell.mathmodel.MathModel;
import cbit.vcell.solver.Simulation;
import cbit.vcell.solver.SimulationOwner;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.calvotec.documentation.HelpContext;
import org.calvotec.util.document.VCDocument;

/**
 * Manages a window that shows one document: the navigation tree of the folders of its kind, and beside it the
 * view of the chosen folder. The tree and the views share a {@link SelectionManager}.
 */
public abstract class DocumentWindowManager extends TopLevelWindowManager {
	private static final AtomicInteger windowCount = new AtomicInteger();

	private final VCDocument document;
	private final String managerID = "DocumentWindow" + windowCount.incrementAndGet();
	private final SelectionManager selectionManager = new SelectionManager();
	private final DocumentEditorTreeModel treeModel;
	private final JTree tree;
	private final JPanel folderView = new JPanel(new BorderLayout());
	private final JSplitPane editor;
	private final SimulationRunQueue runQueue = new SimulationRunQueue();
	private final RunQueuePanel runQueuePanel = new RunQueuePanel(run -> showSimulation(run.getSimulation()));
	private final ClientSimManager clientSimManager;

	public DocumentWindowManager(RequestManager requestManager, VCDocument document) {
		super(requestManager);
		this.document = document;
		treeModel = new DocumentEditorTreeModel(document.getName());
		addFolders(treeModel);
		tree = new JTree(treeModel);
		tree.setName("DocumentEditorTree");
		NavigationTreeStyle.install(tree);
		tree.setCellRenderer(NavigationTreeStyle.wrap(tree.getCellRenderer()));
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		for (int row = 0; row < tree.getRowCount(); row++) {
			tree.expandRow(row);
		}
		tree.addTreeSelectionListener(e -> {
			if (e.getNewLeadSelectionPath() != null) {
				selectionManager.setActiveView(folderAt(e.getNewLeadSelectionPath()).activeView());
			}
		});
		selectionManager.addPropertyChangeListener(e -> {
			if (SelectionManager.PROPERTY_NAME_ACTIVE_VIEW.equals(e.getPropertyName())) {
				show(treeModel.findPath((SelectionManager.ActiveView) e.getNewValue()));
			}
		});
		JScrollPane treeScroller = new JScrollPane(tree);
		treeScroller.setMinimumSize(new Dimension(180, 100));
		editor = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScroller, folderView);
		editor.setName("DocumentEditor");
		// F1 and Help > VCell Help ask for the page of the folder shown
		HelpContext.setPage(editor, () -> DocumentEditorHelp.pageFor(selectionManager.getActiveView()));
		editor.setDividerLocation(240);
		// wide enough for the Mathematics Description view beside the tree, at the default font
		editor.setPreferredSize(new Dimension(1180, 600));
		clientSimManager = new ClientSimManager(editor, runQueue);
		runQueuePanel.setQueue(runQueue);
		tree.setSelectionRow(0);
	}

	/** A manager of the document's kind. */
	public static DocumentWindowManager create(RequestManager requestManager, VCDocument document) {
		if (document instanceof BioModel bioModel) {
			return new BioModelWindowManager(requestManager, bioModel);
		}
		if (document instanceof MathModel mathModel) {
			return new MathModelWindowManager(requestManager, mathModel);
		}
		return new GeometryWindowManager(requestManager, (Geometry) document);
	}

	/** Adds the folders of the document's kind under the tree's root. */
	protected abstract void addFolders(DocumentEditorTreeModel treeModel);

	/** The objects the folder holds, shown by their names. */
	protected abstract List<?> getFolderObjects(DocumentEditorTreeFolderNode folder);

	/**
	 * The view of a folder: the plainest, a list of the names of its objects, or of its subfolders for a node that
	 * is not a folder of its own (the document, an application). A simulations folder lists its simulations to run
	 * above the window's run queue.
	 */
	protected JComponent createFolderView(DefaultMutableTreeNode node) {
		DocumentEditorTreeFolderNode folder = (DocumentEditorTreeFolderNode) node.getUserObject();
		if (folder.folderClass() == DocumentEditorTreeFolderClass.SIMULATIONS_NODE
				|| folder.folderClass() == DocumentEditorTreeFolderClass.MATH_SIMULATIONS_NODE) {
			return new SimulationListPanel(null == folder.application() ? (SimulationOwner) document
					: folder.application(), getRequestManager(), clientSimManager, runQueuePanel);
		}
		List<Object> objects = new ArrayList<>();
		if (null == folder.folderClass()) {
			objects.addAll(Collections.list(node.children()));
		} else {
			objects.addAll(getFolderObjects(folder));
		}
		return new FolderContentsPanel(folder.name(), objects);
	}

	private static DocumentEditorTreeFolderNode folderAt(TreePath path) {
		return (DocumentEditorTreeFolderNode) ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
	}

	/** Selects the folder in the tree and shows its view. */
	private void show(TreePath path) {
		if (null == path) {
			return;
		}
		if (!path.equals(tree.getSelectionPath())) {
			tree.setSelectionPath(path);
			tree.scrollPathToVisible(path);
		}
		for (Component old : folderView.getComponents()) {
			if (old instanceof DocumentEditorSubPanel subPanel) {
				subPanel.setSelectionManager(null);
			}
		}
		folderView.removeAll();
		JComponent view = createFolderView((DefaultMutableTreeNode) path.getLastPathComponent());
		if (view instanceof DocumentEditorSubPanel subPanel) {
			subPanel.setSelectionManager(selectionManager);
		}
		folderView.add(view, BorderLayout.CENTER);
		folderView.revalidate();
		folderView.repaint();
	}

	/** Shows the simulation's folder with the simulation selected. */
	private void showSimulation(Simulation simulation) {
		selectionManager.setActiveView(simulation.getSimulationOwner() instanceof SimulationContext application
				? new SelectionManager.ActiveView(application, DocumentEditorTreeFolderClass.SIMULATIONS_NODE, null)
				: new SelectionManager.ActiveView(null, DocumentEditorTreeFolderClass.MATH_SIMULATIONS_NODE, null));
		selectionManager.setSelectedObjects(new Object[] { simulation });
	}

	public VCDocument getVCDocument() {
		return document;
	}

	public SelectionManager getSelectionManager() {
		return selectionManager;
	}

	/** Shows the document's name and version anew after a save. */
	public void documentSaved() {
		treeModel.setDocumentName(document.getName());
		if (SwingUtilities.getWindowAncestor(editor) instanceof DocumentWindow window) {
			window.updateTitle();
		}
	}

	@Override
	public Component getComponent() {
		return editor;
	}

	@Override
	public String getManagerID() {
		return managerID;
	}

	@Override
	public boolean isRecyclable() {
		return false;
	}
}
