package cbit.vcell.client.desktop.biomodel;

import cbit.gui.graph.gui.GraphPane;
import cbit.vcell.biomodel.BioModel;
import cbit.vcell.biomodel.ModelUnitConverter;
import cbit.vcell.client.desktop.biomodel.DocumentEditorTreeModel.DocumentEditorTreeFolderClass;
import cbit.vcell.clientdb.DocumentManager;
import cbit.vcell.desktop.OpenBioModelDatabaseInfoPanel;
import cbit.vcell.graph.ReactionCartoon;
import cbit.vcell.graph.ReactionCartoonFull;
import cbit.vcell.graph.ReactionCartoonMolecule;
import cbit.vcell.graph.structures.AllStructureSuite;
import cbit.vcell.model.ModelUnitSystem;
import cbit.vcell.solver.ode.gui.SimulationSummaryPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

import org.calvotec.documentation.HelpButton;
import org.calvotec.documentation.HelpContext;
import org.calvotec.util.gui.DialogUtils;
import org.calvotec.util.gui.GuiUtils;

/**
 * The BioModel window's own views: the overview, mathematics, unit system and pathway folders' panels, the bottom
 * tabs with the chosen object's properties and the model's database record, and the help of what is shown.
 */
public class BioModelEditor {
	static final String OBJECT_PROPERTIES = "Object Properties";
	static final String DATABASE_FILE_INFO = "Database File Info";

	private final BioModel bioModel;
	private final SelectionManager selectionManager;
	private final Supplier<DocumentManager> documentManager;
	private final JPanel component = new JPanel(new BorderLayout());
	private final JLabel viewTitle = GuiUtils.createBoldJLabel(" ");
	private final JTabbedPane bottomTabs = new JTabbedPane();
	private final List<ObjectPropertiesPanel> propertiesPanels = List.of(new StructurePropertiesPanel(),
			new SpeciesPropertiesPanel(), new ReactionPropertiesPanel(), new ParameterPropertiesPanel(),
			new ApplicationPropertiesPanel(), new SimulationSummaryPanel());
	private final OpenBioModelDatabaseInfoPanel databaseInfo = new OpenBioModelDatabaseInfoPanel();
	private final BioModelParametersPanel parametersPanel = new BioModelParametersPanel();
	private final BioModelParametersPanel predefinedPanel = new BioModelParametersPanel();
	private final BioModelEditorPathwayDiagramPanel pathwayDiagram = new BioModelEditorPathwayDiagramPanel();
	private BiochemistrySummaryPanel biochemistrySummary = null;
	private PathwayToolsPanel pathwayTools = null;

	/**
	 * @param treeAndViews the window's navigation tree beside the chosen folder's view
	 * @param documentManager the database connection of the moment, null while signed out
	 */
	public BioModelEditor(BioModel bioModel, SelectionManager selectionManager,
			Supplier<DocumentManager> documentManager, JComponent treeAndViews) {
		this.bioModel = bioModel;
		this.selectionManager = selectionManager;
		this.documentManager = documentManager;
		component.setName("BioModelEditor");
		parametersPanel.setBioModel(bioModel);
		predefinedPanel.setBioModel(bioModel);
		predefinedPanel.showPredefined();
		pathwayDiagram.setBioModel(bioModel);

		for (ObjectPropertiesPanel panel : propertiesPanels) {
			panel.setSelectionManager(selectionManager);
		}
		bottomTabs.setName("BioModelEditorBottomTabs");
		bottomTabs.setPreferredSize(new Dimension(600, 200));
		bottomTabs.addTab(OBJECT_PROPERTIES, propertiesPanels.get(0));
		bottomTabs.addTab(DATABASE_FILE_INFO, databaseInfo);
		bottomTabs.addChangeListener(e -> {
			if (bottomTabs.getSelectedComponent() == databaseInfo) {
				refreshDatabaseInfo();
			}
		});
		HelpButton tabsHelp = HelpButton.forPage("BottomTabsHelp", "the chosen tab",
				() -> DocumentEditorHelp.pageForBottomTab(bottomTabs, selectionManager.getSelectedObjects()));

		// the help button asks for the page of the view shown, which the window's tree and views name; a view with no
		// page of the editor's own (the pathway tools) names its page itself
		HelpButton viewHelp = HelpButton.forPage("DocumentEditorHelp", "the view shown",
				() -> HelpContext.pageWithin(component));
		JPanel header = new JPanel(new BorderLayout());
		header.setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 6));
		viewTitle.setName("EditorViewTitle");
		header.add(viewTitle, BorderLayout.WEST);
		header.add(viewHelp, BorderLayout.EAST);

		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, treeAndViews, tabsHelp.besideTabs(bottomTabs));
		split.setResizeWeight(0.75);
		component.add(header, BorderLayout.NORTH);
		component.add(split, BorderLayout.CENTER);

		showTitle(selectionManager.getActiveView());
		selectionManager.addPropertyChangeListener(e -> {
			if (SelectionManager.PROPERTY_NAME_ACTIVE_VIEW.equals(e.getPropertyName())) {
				showTitle((SelectionManager.ActiveView) e.getNewValue());
			} else if (SelectionManager.PROPERTY_NAME_SELECTED_OBJECTS.equals(e.getPropertyName())) {
				showProperties((Object[]) e.getNewValue());
			}
		});
	}

	private void showTitle(SelectionManager.ActiveView view) {
		viewTitle.setText(view == null || view.getDocumentEditorTreeFolderClass() == null ? bioModel.getName()
				: view.getDocumentEditorTreeFolderClass().getTitle());
	}

	public JComponent getComponent() {
		return component;
	}

	/** The view of a folder that has one of its own here, or null for the window's plain list of its objects. */
	public JComponent createFolderView(DocumentEditorTreeFolderClass folderClass) {
		if (PathwayToolsPanel.isPathwayView(folderClass)) {
			if (pathwayTools == null) {
				BioPaxObjectPropertiesPanel objectProperties = new BioPaxObjectPropertiesPanel(bioModel);
				BioModelEditorPathwayPanel pathwayObjects = new BioModelEditorPathwayPanel();
				pathwayObjects.setBioModel(bioModel);
				for (DocumentEditorSubPanel panel : new DocumentEditorSubPanel[] { pathwayDiagram, objectProperties,
						pathwayObjects }) {
					panel.setSelectionManager(selectionManager);
				}
				pathwayTools = new PathwayToolsPanel(pathwayDiagram, objectProperties, pathwayObjects);
			}
			return pathwayTools;
		}
		return switch (folderClass) {
			case MODEL_NODE, REACTION_DIAGRAM_NODE -> {
				// the model's reaction diagram, drawn as the overview's preview draws it
				boolean rules = !bioModel.getModel().getRbmModelContainer().getReactionRuleList().isEmpty();
				ReactionCartoon reactions = rules ? new ReactionCartoonMolecule() : new ReactionCartoonFull();
				reactions.setStructureSuite(new AllStructureSuite(bioModel::getModel));
				reactions.setModel(bioModel.getModel());
				GraphPane diagram = new GraphPane();
				diagram.setName("ReactionDiagramPane");
				diagram.setGraphModel(reactions);
				yield new JScrollPane(diagram);
			}
			case BIOMODEL_PARAMETERS_NODE -> {
				MathematicsSummaryPanel summary = new MathematicsSummaryPanel(this::unitSystemName,
						() -> show(DocumentEditorTreeFolderClass.MODEL_UNIT_SYSTEM_NODE), group -> {
							show(DocumentEditorTreeFolderClass.PARAMETERS_FUNCTIONS_NODE);
							parametersPanel.showGroup(group);
						}, () -> show(DocumentEditorTreeFolderClass.PREDEFINED_SYMBOLS_NODE));
				summary.refresh(bioModel);
				yield summary;
			}
			case PARAMETERS_FUNCTIONS_NODE -> parametersPanel;
			case PREDEFINED_SYMBOLS_NODE -> predefinedPanel;
			case MODEL_UNIT_SYSTEM_NODE -> {
				UnitSystemChooserPanel[] chooser = new UnitSystemChooserPanel[1];
				chooser[0] = new UnitSystemChooserPanel(UnitSystemLibrary.getShared(), units -> changeUnits(chooser[0], units));
				chooser[0].setModelUnits(bioModel.getModel().getUnitSystem());
				JPanel left = new JPanel(new BorderLayout());
				left.add(chooser[0], BorderLayout.WEST);
				yield left;
			}
			default -> null;
		};
	}

	/** The view of the document's own row: the biochemistry summary, the overview of the whole BioModel. */
	public JComponent getBiochemistrySummary() {
		if (biochemistrySummary == null) {
			biochemistrySummary = new BiochemistrySummaryPanel(pathwayDiagram::getGraphModel);
			biochemistrySummary.setBioModel(bioModel);
		}
		return biochemistrySummary;
	}

	private void show(DocumentEditorTreeFolderClass folderClass) {
		selectionManager.setActiveView(new SelectionManager.ActiveView(null, folderClass, null));
	}

	/** The name of the model's unit system in the library, or what the chooser calls a system of its own. */
	private String unitSystemName() {
		UnitSystemLibrary.NamedUnitSystem named = UnitSystemLibrary.getShared()
				.findWithUnits(bioModel.getModel().getUnitSystem());
		return named == null ? UnitSystemChooserPanel.CUSTOM_NAME : named.name();
	}

	/** Asks, then converts the model to the units; a refused conversion says why and changes nothing. */
	private boolean changeUnits(UnitSystemChooserPanel chooser, ModelUnitSystem units) {
		UnitSystemLibrary.NamedUnitSystem named = UnitSystemLibrary.getShared().findWithUnits(units);
		int answer = JOptionPane.showConfirmDialog(chooser, "Convert this model to "
				+ (named == null ? "the chosen unit system" : "\u201c" + named.name() + "\u201d")
				+ "?\nSpecies' initial values and structure sizes are converted to its units.",
				"Change Unit System", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
		if (answer != JOptionPane.OK_OPTION) {
			return false;
		}
		try {
			ModelUnitConverter.changeUnitSystem(bioModel.getModel(), units);
		} catch (IllegalArgumentException e) {
			DialogUtils.showWarningDialog(chooser, e.getMessage());
			return false;
		}
		chooser.setModelUnits(units);
		return true;
	}

	/** The bottom tab shows the properties panel of the one chosen object, when a panel shows its kind. */
	private void showProperties(Object[] selectedObjects) {
		if (selectedObjects.length != 1) {
			return;
		}
		for (ObjectPropertiesPanel panel : propertiesPanels) {
			if (!panel.propertiesOf(selectedObjects[0]).isEmpty()) {
				if (bottomTabs.getComponentAt(0) != panel) {
					bottomTabs.setComponentAt(0, panel);
				}
				return;
			}
		}
	}

	/** Shows the saved model's name and its new database record. */
	public void documentSaved() {
		showTitle(selectionManager.getActiveView());
		refreshDatabaseInfo();
	}

	/** Reads the model's database record again, as the connection of the moment gives it. */
	public void refreshDatabaseInfo() {
		databaseInfo.setDocumentManager(documentManager.get());
		databaseInfo.setBioModel(bioModel);
	}
}
