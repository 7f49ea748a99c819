package cbit.vcell.client.desktop.biomodel;

import cbit.gui.graph.GraphModel;
import cbit.gui.graph.gui.GraphPane;
import cbit.vcell.biomodel.BioModel;
import cbit.vcell.client.desktop.biomodel.pathway.shapes.PathwayGraphModel;

import java.awt.BorderLayout;
import java.awt.event.HierarchyEvent;

import javax.swing.JScrollPane;

/**
 * The pathway diagram: the BioModel's pathway objects, drawn again each time it is shown.
 */
@SuppressWarnings("serial")
public class BioModelEditorPathwayDiagramPanel extends DocumentEditorSubPanel {
	private final PathwayGraphModel graphModel = new PathwayGraphModel();
	private final GraphPane graphPane = new GraphPane();

	public BioModelEditorPathwayDiagramPanel() {
		setName("BioModelEditorPathwayDiagramPanel");
		setLayout(new BorderLayout());
		graphPane.setName("PathwayDiagramPane");
		graphPane.setGraphModel(graphModel);
		add(new JScrollPane(graphPane), BorderLayout.CENTER);
		addHierarchyListener(e -> {
			if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing()) {
				graphModel.refreshAll();
				graphPane.updateAll();
			}
		});
	}

	public void setBioModel(BioModel bioModel) {
		graphModel.setBioModel(bioModel);
		graphPane.updateAll();
	}

	/** The diagram's shapes, where the overview's pathway preview takes its positions from. */
	public GraphModel getGraphModel() {
		return graphModel;
	}

	/** The help page of the pathway folder shown. */
	public String helpPage() {
		SelectionManager.ActiveView view = getSelectionManager() == null ? null : getSelectionManager().getActiveView();
		DocumentEditorTreeModel.DocumentEditorTreeFolderClass folder = view == null ? null
				: view.getDocumentEditorTreeFolderClass();
		return folder == null ? "PathwayOverview" : switch (folder) {
			case PATHWAY_DIAGRAM_NODE -> "PathwayDiagramView";
			case PATHWAY_OBJECTS_NODE -> "PathwayObjectsView";
			case BIOPAX_SUMMARY_NODE -> "BiopaxSummaryView";
			case BIOPAX_TREE_NODE -> "BiopaxTreeView";
			case PATHWAY_LOOKUP_NODE -> "PathwayCommonsPanel";
			default -> "PathwayOverview";
		};
	}

	/** The diagram draws every pathway object, whatever is chosen. */
	@Override
	protected void onSelectedObjectsChange(Object[] selectedObjects) {
	}
}
