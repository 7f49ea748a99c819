package cbit.vcell.client.desktop.biomodel;

import java.awt.BorderLayout;

import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

import org.calvotec.documentation.HelpButton;
import org.calvotec.documentation.HelpContext;
import org.calvotec.pathway.BioPaxObject;

/** The Pathway Tools document view: the pathway explorer and diagram on top, the properties of the selected
 *  pathway model object or the selected public pathway's details beneath. */
public class PathwayToolsPanel extends DocumentEditorSubPanel {

	/** the lower tabs */
	static final String OBJECT_PROPERTIES = "Object Properties";
	static final String PATHWAY_PREVIEW = "Pathway Preview";

	/** whether this folder shows the pathway view (otherwise the model panel does) */
	public static boolean isPathwayView(DocumentEditorTreeModel.DocumentEditorTreeFolderClass folderClass) {
		// A switch on a null enum would throw a NullPointerException, so null is answered first.
		return folderClass == null ? false :
				switch (folderClass) {
					case PATHWAY_NODE, PATHWAY_DIAGRAM_NODE, PATHWAY_OBJECTS_NODE,
							BIOPAX_SUMMARY_NODE, BIOPAX_TREE_NODE, PATHWAY_LOOKUP_NODE -> true;
					default -> false;
				};
	}

	private final JTabbedPane lowerTabs = new JTabbedPane();

	public PathwayToolsPanel(BioModelEditorPathwayDiagramPanel pathwayPanel, BioPaxObjectPropertiesPanel objectProperties, BioModelEditorPathwayPanel pathwayPreview) {
		setLayout(new BorderLayout());
		setName("PathwayToolsPanel");

		lowerTabs.setName("PathwayToolsLowerTabs");
		lowerTabs.addTab(OBJECT_PROPERTIES, objectProperties);
		lowerTabs.addTab(PATHWAY_PREVIEW, pathwayPreview);

		// the panel's help follows the pathway diagram's page; the lower tabs have their own help button
		HelpContext.setPage(this, pathwayPanel::helpPage);
		HelpButton lowerHelp = HelpButton.forPage("PathwayToolsLowerHelp", "the pathway object properties and preview",
				() -> PATHWAY_PREVIEW.equals(lowerTabs.getTitleAt(Math.max(0, lowerTabs.getSelectedIndex()))) ? "PathwayImportTable" : "PP_Pathways");

		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, pathwayPanel, lowerHelp.besideTabs(lowerTabs));
		split.setName("PathwayToolsSplit");
		// The diagram on top takes 65% of any extra height when the split is resized.
		split.setResizeWeight(0.65);
		split.setContinuousLayout(true);
		add(split, BorderLayout.CENTER);
	}

	JTabbedPane getLowerTabs() {
		return lowerTabs;
	}

	/** a selected pathway object brings its properties up; a selected public pathway brings up its details */
	@Override
	protected void onSelectedObjectsChange(Object[] selectedObjects) {
		// Only a single selection switches tabs. An empty or multiple selection leaves the current
		// tab alone.
		if (selectedObjects == null || selectedObjects.length != 1) {
			return;
		}
		if (selectedObjects[0] instanceof BioModelEditorPathwayCommonsPanel.PathwayData) {
			// Tabs are found by title, so these constants must stay the ones passed to addTab.
			lowerTabs.setSelectedIndex(lowerTabs.indexOfTab(PATHWAY_PREVIEW));
		} else if (selectedObjects[0] instanceof BioPaxObject) {
			lowerTabs.setSelectedIndex(lowerTabs.indexOfTab(OBJECT_PROPERTIES));
		}
	}

}
