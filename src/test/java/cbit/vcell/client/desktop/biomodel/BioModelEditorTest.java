/*
 * Opens a BioModel document window for the sample model of BioModelParametersTest. The user is
 * signed up, the database and settings live under a temporary folder, and the look and fonts are
 * set up on the Swing event thread first. Each test reaches a view through the selection manager,
 * the tree or a named button, then reads the showing components by type and name. The checks cover
 * summaries, diagrams, parameter groups and filters, unit systems, pathway objects, help pages and
 * the database info notice. Option panes are answered by polling from the test thread. After each
 * test every window is disposed, and the look and font size captured when the test instance was
 * built are restored.
 */
package cbit.vcell.client.desktop.biomodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cbit.gui.graph.gui.GraphPane;
import cbit.vcell.biomodel.BioModel;
import cbit.vcell.biomodel.ModelUnitConverter;
import cbit.vcell.client.BioModelWindowManager;
import cbit.vcell.client.ClientRequestManager;
import cbit.vcell.client.desktop.DocumentWindow;
import cbit.vcell.client.desktop.biomodel.DocumentEditorTreeModel.DocumentEditorTreeFolderClass;
import cbit.vcell.client.laf.VCellFonts;
import cbit.vcell.client.laf.VCellLookAndFeel;
import cbit.vcell.client.server.ClientServerInfo;
import cbit.vcell.parser.Expression;
import cbit.vcell.resource.VCellConfiguration;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import org.calvotec.documentation.HelpButton;
import org.calvotec.documentation.HelpContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each job of the editor's views, in a BioModel window opened as the client opens one.
 */
class BioModelEditorTest {
	private ClientRequestManager requestManager;
	private BioModel bioModel;
	private BioModelWindowManager manager;
	private DocumentWindow window;
	/**
	 * Both are read when JUnit builds the test instance, before open changes the look and fonts,
	 * so close can restore them.
	 */
	private final LookAndFeel lookBefore = UIManager.getLookAndFeel();
	private final float sizeBefore = VCellFonts.getSize();

	@BeforeEach
	void open(@TempDir Path folder) throws Throwable {
		System.setProperty("vcell.database.folder", folder.resolve("db").toString());
		System.setProperty(VCellConfiguration.FILE_PROPERTY, folder.resolve("cfg").toString());
		requestManager = new ClientRequestManager();
		requestManager.getClientServerManager().signUp(ClientServerInfo.createLoginInfo("editor", "pw"));
		// The counts and names checked below all come from this sample model.
		bioModel = BioModelParametersTest.sample();
		BioModelParametersTest.onEventThread(() -> {
			// the look and fonts the client starts with
			VCellLookAndFeel.initializeVCellLookAndFeel();
			VCellFonts.restore();
			manager = new BioModelWindowManager(requestManager, bioModel);
			window = new DocumentWindow(manager);
			window.pack();
			window.setVisible(true);
		});
	}

	@AfterEach
	void close() throws Throwable {
		BioModelParametersTest.onEventThread(() -> {
			Arrays.stream(Window.getWindows()).forEach(Window::dispose);
			UIManager.setLookAndFeel(lookBefore);
			VCellFonts.setSize(sizeBefore);
		});
		System.clearProperty("vcell.database.folder");
		System.clearProperty(VCellConfiguration.FILE_PROPERTY);
	}

	@Test
	void theDocumentsRowsSummaryCountsShowsBothDiagramsAndOpensTheRowsFolder() throws Throwable {
		JTable rows = find(JTable.class, "BiochemistrySummaryTable");
		// Row 1 of the summary names the structures with their counts.
		assertEquals("Structures (1 compartment, 1 membrane)", onEdt(() -> rows.getValueAt(1, 0)));
		// Column 1 of rows 1, 2, 5, 8 and 9 holds the count for that row's kind.
		assertEquals(Arrays.asList(2, 2, 1, 2, 1), onEdt(() -> Arrays.asList(rows.getValueAt(1, 1), rows.getValueAt(2, 1),
				rows.getValueAt(5, 1), rows.getValueAt(8, 1), rows.getValueAt(9, 1))));
		// Both preview diagrams are drawn: five shapes in the reaction preview and two in the
		// pathway preview.
		assertEquals(5, find(GraphPane.class, "ReactionDiagramPreviewPane").getGraphModel().getShapes().size());
		assertEquals(2, find(GraphPane.class, "PathwayDiagramPreviewPane").getGraphModel().getShapes().size());

		BioModelParametersTest.onEventThread(() -> {
			// Row 2 with the show button opens the species folder.
			rows.setRowSelectionInterval(2, 2);
			find(AbstractButton.class, "BiochemistrySummaryShowButton").doClick();
		});
		assertEquals(DocumentEditorTreeFolderClass.SPECIES_NODE, activeFolder());
		// choosing a species shows its properties in the bottom tab
		BioModelParametersTest.onEventThread(() -> find(JList.class, "FolderContentsList").setSelectedIndex(1));
		// The name is read only while the species properties panel is showing; otherwise the null
		// result fails the check.
		assertEquals("B", onEdt(() -> find(SpeciesPropertiesPanel.class, "SpeciesPropertiesPanel").isShowing()
				? find(JTextComponent.class, "Property_Name").getText() : null));
	}

	@Test
	void thePhysiologyRowOpensTheReactionDiagramThatTheReactionDiagramFolderShowsToo() throws Throwable {
		BioModelParametersTest.onEventThread(() -> {
			// Row 0 with the show button opens the model folder, holding the full reaction diagram
			// with its five shapes.
			find(JTable.class, "BiochemistrySummaryTable").setRowSelectionInterval(0, 0);
			find(AbstractButton.class, "BiochemistrySummaryShowButton").doClick();
		});
		assertEquals(DocumentEditorTreeFolderClass.MODEL_NODE, activeFolder());
		assertEquals(5, find(GraphPane.class, "ReactionDiagramPane").getGraphModel().getShapes().size());
		show(DocumentEditorTreeFolderClass.REACTION_DIAGRAM_NODE);
		// The reaction diagram folder shows a pane with the same name.
		assertNotNull(find(GraphPane.class, "ReactionDiagramPane"));
	}

	@Test
	void theMathematicsSummaryOpensAGroupInTheParametersViewThatTheFilterNarrows() throws Throwable {
		show(DocumentEditorTreeFolderClass.BIOMODEL_PARAMETERS_NODE);
		// The summary names the default unit system and shows the KMOLE constant's value.
		assertEquals(UnitSystemLibrary.VCELL_DEFAULT, onEdt(() -> find(JLabel.class, "SummaryUnitSystemName").getText()));
		assertEquals("0.001660539067", onEdt(() -> find(JLabel.class, "SummaryConstant_KMOLE").getText()));
		// at the window's opening size the units, constants and groups show with no sideways scrolling
		assertFalse(onEdt(() -> ((JScrollPane) find(MathematicsSummaryPanel.class, "MathematicsSummaryPanel").getComponent(0))
				.getHorizontalScrollBar().isShowing()));
		JTable groups = find(JTable.class, "SummaryGroupsTable");
		int reactions = onEdt(() -> {
			// Finds the row labelled for the reaction group, or gives -1 when none is.
			for (int row = 0; row < groups.getRowCount(); row++) {
				if ("Reaction (1)".equals(groups.getValueAt(row, 0))) {
					return row;
				}
			}
			return -1;
		});
		// Columns 1 to 3 of the reaction group row must read 1, 1 and 2.
		assertEquals(Arrays.asList(1, 1, 2), onEdt(() -> Arrays.asList(groups.getValueAt(reactions, 1),
				groups.getValueAt(reactions, 2), groups.getValueAt(reactions, 3))));

		BioModelParametersTest.onEventThread(() -> {
			groups.setRowSelectionInterval(reactions, reactions);
			// Opening the group switches to the parameters and functions folder, with the table
			// listing kf and J.
			find(AbstractButton.class, "SummaryShowGroupButton").doClick();
		});
		assertEquals(DocumentEditorTreeFolderClass.PARAMETERS_FUNCTIONS_NODE, activeFolder());
		JTable parameters = find(JTable.class, "BioModelParametersTable");
		assertEquals("[kf, J]", onEdt(() -> BioModelParametersTest.names(parameters.getModel()).toString()));
		// The filter button's text counts the active filters, 2 here.
		assertEquals("Filters (2) \u25be", onEdt(() -> find(ParametersFilterButton.class, "ParametersFilterButton").getText()));
		// Builds the button's menu and clicks the item named for functions, after which the next
		// check expects only kf.
		BioModelParametersTest.onEventThread(() -> Arrays.stream(find(ParametersFilterButton.class, "ParametersFilterButton")
				.createMenu().getSubElements()).map(e -> (JMenuItem) e.getComponent())
				.filter(item -> "ParametersFilter_Functions".equals(item.getName())).findFirst().get().doClick());
		assertEquals("[kf]", onEdt(() -> BioModelParametersTest.names(parameters.getModel()).toString()));
	}

	@Test
	void anotherUnitSystemIsChosenAddedWithItsSymbolsCheckedAndDeleted() throws Throwable {
		show(DocumentEditorTreeFolderClass.MODEL_UNIT_SYSTEM_NODE);
		// Queued rather than waited on, since the confirmation pane stays open until the test
		// thread answers it.
		SwingUtilities.invokeLater(() -> find(JComboBox.class, "UnitSystemComboBox").setSelectedIndex(1));
		// Confirming the switch makes the model's unit system equal the one ModelUnitConverter
		// builds.
		answer("SBML Compatible", JOptionPane.OK_OPTION);
		waitFor(() -> bioModel.getModel().getUnitSystem().compareEqual(ModelUnitConverter.createSbmlModelUnitSystem()));

		SwingUtilities.invokeLater(() -> find(AbstractButton.class, "UnitSystemAddButton").doClick());
		waitFor(() -> onEdt(() -> null != find(JDialog.class, "UnitSystemDialog")));
		BioModelParametersTest.onEventThread(() -> {
			find(JTextField.class, "UnitSystemNameField").setText("Minutes");
			// An unreadable time unit shows a problem text at once; a readable one is then typed
			// in its place.
			find(JTextField.class, "UnitField_time").setText("fortnight");
			assertEquals("VCell can't read the time unit \u201cfortnight\u201d", find(JLabel.class, "UnitSystemProblemLabel").getText());
			find(JTextField.class, "UnitField_time").setText("min");
		});
		SwingUtilities.invokeLater(() -> find(AbstractButton.class, "UnitSystemFinishButton").doClick());
		// Finishing asks to apply the new "Minutes" system; once confirmed, the model's time unit
		// becomes min.
		answer("Minutes", JOptionPane.OK_OPTION);
		waitFor(() -> "min".equals(bioModel.getModel().getUnitSystem().getTimeUnit().getSymbol()));

		SwingUtilities.invokeLater(() -> find(AbstractButton.class, "UnitSystemDeleteButton").doClick());
		// Confirmed deletion removes the system from the shared library and leaves the chooser
		// showing the custom name.
		answer("Delete the unit system", JOptionPane.OK_OPTION);
		waitFor(() -> null == UnitSystemLibrary.getShared().find("Minutes"));
		assertEquals(UnitSystemChooserPanel.CUSTOM_NAME,
				onEdt(() -> find(JComboBox.class, "UnitSystemComboBox").getSelectedItem().toString()));
	}

	@Test
	void thePathwayFoldersShowThePathwayObjectsAndTheirProperties() throws Throwable {
		show(DocumentEditorTreeFolderClass.PATHWAY_OBJECTS_NODE);
		assertNotNull(find(PathwayToolsPanel.class, "PathwayToolsPanel"));
		assertEquals(2, find(GraphPane.class, "PathwayDiagramPane").getGraphModel().getShapes().size());
		JTabbedPane lower = find(JTabbedPane.class, "PathwayToolsLowerTabs");
		// The tab is chosen by its title, not its index, so the check does not depend on tab
		// order.
		BioModelParametersTest.onEventThread(() -> lower.setSelectedIndex(lower.indexOfTab(PathwayToolsPanel.PATHWAY_PREVIEW)));
		JTable objects = find(JTable.class, "PathwayObjectsTable");
		// Column 3 of the first pathway object reads A, the same name the Linked to property shows
		// below.
		assertEquals("A", onEdt(() -> objects.getValueAt(0, 3)));
		BioModelParametersTest.onEventThread(() -> objects.setRowSelectionInterval(0, 0));
		// Selecting an object switches the lower tabs to its properties.
		assertEquals(PathwayToolsPanel.OBJECT_PROPERTIES, onEdt(() -> lower.getTitleAt(lower.getSelectedIndex())));
		assertEquals("calcium", onEdt(() -> find(JTextComponent.class, "Property_Name").getText()));
		assertEquals("A", onEdt(() -> find(JTextComponent.class, "Property_Linked to").getText()));
	}

	@Test
	void theTreeKeepsItsLookAfterAThemeSwitchAndHelpFollowsTheView() throws Throwable {
		JTree tree = find(JTree.class, "DocumentEditorTree");
		// updateComponentTreeUI reinstalls every component's UI delegate, as a theme switch does;
		// the tree must still use NavigationTreeUI afterwards.
		BioModelParametersTest.onEventThread(() -> SwingUtilities.updateComponentTreeUI(window));
		assertEquals("NavigationTreeUI", onEdt(() -> tree.getUI().getClass().getSimpleName()));
		// In this sample, row 8 of the tree is the parameters folder.
		BioModelParametersTest.onEventThread(() -> tree.setSelectionRow(8));
		assertEquals(DocumentEditorTreeFolderClass.BIOMODEL_PARAMETERS_NODE, activeFolder());
		// The window's help page and the editor's help button both follow the active view.
		assertEquals("ParametersAndFunctions", onEdt(() -> HelpContext.pageFor(window)));
		assertEquals("ParametersAndFunctions", onEdt(() -> find(HelpButton.class, "DocumentEditorHelp").page()));
		show(DocumentEditorTreeFolderClass.PATHWAY_DIAGRAM_NODE);
		assertEquals("PathwayDiagramView", onEdt(() -> HelpContext.pageFor(window)));
		// Tab 1 of the bottom tabs has a help page of its own.
		BioModelParametersTest.onEventThread(() -> find(JTabbedPane.class, "BioModelEditorBottomTabs").setSelectedIndex(1));
		assertEquals("PP_VCellDatabaseInfo", onEdt(() -> find(HelpButton.class, "BottomTabsHelp").page()));
	}

	@Test
	void theDatabaseFileInfoTabSaysWhetherTheModelIsSavedAndChangedSince() throws Throwable {
		BioModelParametersTest.onEventThread(() -> find(JTabbedPane.class, "BioModelEditorBottomTabs").setSelectedIndex(1));
		// Before any save, the notice says the model is not in the database yet.
		assertEquals("Not saved to the VCell database yet", onEdt(() -> notice()));

		requestManager.getClientServerManager().getDocumentManager().save(bioModel);
		// After the save, documentSaved tells the window; the tab must then fill its metadata
		// table and hide the notice.
		BioModelParametersTest.onEventThread(manager::documentSaved);
		waitFor(() -> onEdt(() -> find(JTable.class, "BioModelMetaDataTable").getRowCount() > 0 && null == notice()));

		// Changing the model after the save should bring up the changed-since notice.
		bioModel.getModel().addModelParameter("k2", new Expression(1), null);
		BioModelParametersTest.onEventThread(() -> {
			// Selecting tab 0 and then tab 1 shows the info tab again, and the test waits for the
			// notice after that.
			find(JTabbedPane.class, "BioModelEditorBottomTabs").setSelectedIndex(0);
			find(JTabbedPane.class, "BioModelEditorBottomTabs").setSelectedIndex(1);
		});
		waitFor(() -> onEdt(() -> String.valueOf(notice()).startsWith("Changed since its last save")));
	}

	// ---------------- the window as a user sees it ----------------

	/** The headline of the Database File Info tab's notice, null while it is hidden. */
	private String notice() {
		Container banner = find(Container.class, "DatabaseInfoNotice");
		// The banner's second child holds the headline label as its first child. Because find
		// skips hidden components, a hidden banner gives null.
		return banner == null ? null : ((JLabel) ((Container) banner.getComponent(1)).getComponent(0)).getText();
	}

	private void show(DocumentEditorTreeFolderClass folder) throws Throwable {
		// A null context with only a folder selects that folder of the document.
		BioModelParametersTest.onEventThread(() -> manager.getSelectionManager()
				.setActiveView(new SelectionManager.ActiveView(null, folder, null)));
	}

	private DocumentEditorTreeFolderClass activeFolder() throws Exception {
		return onEdt(() -> manager.getSelectionManager().getActiveView().getDocumentEditorTreeFolderClass());
	}

	/** Answers the option pane whose message holds the text. */
	private static void answer(String message, int option) throws Exception {
		// Polls until the first showing option pane's message contains the text, then sets the
		// option as the pane's value to answer it. Returning false keeps waitFor polling.
		waitFor(() -> onEdt(() -> {
			JOptionPane pane = find(JOptionPane.class, null);
			if (pane == null || !String.valueOf(pane.getMessage()).contains(message)) {
				return false;
			}
			pane.setValue(option);
			return true;
		}));
	}

	/** The showing component of the type and name (any name for null), in any window. */
	private static <T extends Component> T find(Class<T> type, String name) {
		// Windows are searched in the order Window.getWindows gives, and only showing ones count.
		for (Window open : Window.getWindows()) {
			T found = open.isShowing() ? find(open, type, name) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static <T extends Component> T find(Component root, Class<T> type, String name) {
		// Hidden components and everything under them are skipped, so inactive tabs and views
		// never match.
		if (!root.isShowing()) {
			return null;
		}
		if (type.isInstance(root) && (name == null || name.equals(root.getName()))) {
			return type.cast(root);
		}
		// A component that is not a container has no children to search.
		for (Component child : root instanceof Container container ? container.getComponents() : new Component[0]) {
			T found = find(child, type, name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static <T> T onEdt(Callable<T> work) throws Exception {
		Object[] result = new Object[1];
		// Errors such as failed assertions pass through unchanged. Any other Throwable is wrapped,
		// because this method declares only Exception.
		try {
			BioModelParametersTest.onEventThread(() -> result[0] = work.call());
		} catch (Exception | Error e) {
			throw e;
		} catch (Throwable t) {
			throw new IllegalStateException(t);
		}
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Checks once before sleeping, so a condition that is already true costs no wait, then up
		// to 200 more times 50 ms apart.
		boolean met = condition.call();
		for (int i = 0; i < 200 && !met; i++) {
			Thread.sleep(50);
			met = condition.call();
		}
		assertTrue(met, "waited in vain");
	}
}
