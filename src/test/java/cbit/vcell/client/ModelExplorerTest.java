/*
 * Drives the Model Explorer end to end through the Welcome window manager, on a model database
 * kept in a per-test temporary folder. A ClientRequestManager subclass records documents that
 * would open in new windows, so tests can check them without extra windows appearing. Tests find
 * Swing components by name on the showing explorer window, change them inside edt or onEdt, and
 * wait for asynchronous listing, filtering and opening with until, which checks its condition on
 * the event thread. The rule tests near the end call the tree builder and the details panel
 * directly, without opening the explorer.
 */
package cbit.vcell.client;

import static cbit.vcell.client.WelcomeWindowTest.onEdt;
import static cbit.vcell.client.WelcomeWindowTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cbit.gui.graph.Shape;
import cbit.gui.graph.gui.GraphPane;
import cbit.vcell.biomodel.BioModel;
import cbit.vcell.client.desktop.ComparisonWindow;
import cbit.vcell.client.desktop.ModelExplorerWindow;
import cbit.vcell.client.desktop.biomodel.BioModelsNetModelInfo;
import cbit.vcell.client.desktop.biomodel.BioModelsNetPanel;
import cbit.vcell.client.server.ClientServerInfo;
import cbit.vcell.desktop.ModelExplorerDetailsPanel;
import cbit.vcell.desktop.ModelExplorerTree;
import cbit.vcell.desktop.SearchOptions;
import cbit.vcell.model.Model;
import cbit.vcell.model.ModelUnitSystem;
import cbit.vcell.xml.XmlHelper;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.calvotec.api.server.ModelDatabaseServer;
import org.calvotec.util.document.BioModelInfo;
import org.calvotec.util.document.GroupAccess;
import org.calvotec.util.document.KeyValue;
import org.calvotec.util.document.PublicationInfo;
import org.calvotec.util.document.User;
import org.calvotec.util.document.VCDocument;
import org.calvotec.util.document.VCDocumentInfo;
import org.calvotec.util.document.VCellSoftwareVersion;
import org.calvotec.util.document.Version;
import org.calvotec.util.document.VersionFlag;
import org.calvotec.util.gui.ShortcutsWizard;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Model Explorer as the Welcome window's manager opens it, on a model database in a test folder. */
class ModelExplorerTest {
	/**
	 * Lets edt accept lambdas that throw checked exceptions, such as commitEdit, which a plain
	 * Runnable could not.
	 */
	private interface EdtAction {
		void run() throws Exception;
	}

	/**
	 * JUnit gives each test a fresh folder, so models saved in one test never appear in another.
	 */
	@TempDir
	Path folder;
	/**
	 * A thread-safe list, so the test thread can read it while another thread adds to it.
	 */
	final List<VCDocument> opened = new CopyOnWriteArrayList<>();
	ClientRequestManager requestManager;
	WelcomeWindowManager welcome;

	@BeforeEach
	void start() throws Exception {
		// Set before the request manager is created, so anything built afterwards that reads these
		// properties uses this test's folder.
		System.setProperty("vcell.database.folder", folder.toString());
		System.setProperty("vcell.configuration.file", folder.resolve("cfg").toString());
		// Opening a document only records it here; tests assert on opened instead of on new
		// document windows.
		requestManager = new ClientRequestManager() {
			@Override
			public void openInNewWindow(VCDocument document, TopLevelWindowManager requester) {
				opened.add(document);
			}
		};
		// onEdt returns the callable's result, so the manager is built on the event thread and
		// handed back.
		welcome = onEdt(() -> new WelcomeWindowManager(requestManager));
	}

	@AfterEach
	void stop() throws Exception {
		// Disposing every window matters because find returns the first showing
		// ModelExplorerWindow, and a leftover window from an earlier test could be picked.
		edt(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
		// Cleared so later test classes in the same JVM do not inherit this test's folder.
		System.clearProperty("vcell.database.folder");
		System.clearProperty("vcell.configuration.file");
	}

	// ---- the jobs

	@Test
	void opensLoggedOutWithTheLogInMessageThenFollowsSignInAndSignOut() throws Exception {
		// Null asks for the explorer without a model to select.
		edt(() -> welcome.showModelExplorer(null));
		// the constructor's slip showed the empty tree instead
		until(() -> find("ModelExplorerLoggedOut", JLabel.class).isShowing());
		// the last window shown: closing it quits
		assertTrue(onEdt(() -> ((ModelExplorerWindow) Arrays.stream(Window.getWindows())
				.filter(w -> w instanceof ModelExplorerWindow && w.isShowing()).findFirst().get()).closingQuits()));
		// Signing in while the window is open must replace the logged-out message with the
		// listing.
		signIn();
		until(() -> !find("ModelExplorerLoggedOut", JLabel.class).isShowing()
				&& treeObjects().toString().contains("Calcium release tutorial"));
		requestManager.logOut(welcome);
		until(() -> find("ModelExplorerLoggedOut", JLabel.class).isShowing());
		// Asking again after logging out must reuse the existing window: exactly one displayable
		// explorer window, counted by isDisplayable so a hidden but undisposed duplicate would
		// also be counted.
		edt(() -> welcome.showModelExplorer(null));
		assertEquals(1, onEdt(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof ModelExplorerWindow && w.isDisplayable()).count()));
	}

	@Test
	void searchAndFiltersNarrowTheTreeAndTable() throws Exception {
		openSignedIn();
		// Setting the text directly fires the search, which should leave exactly the two
		// tutorials.
		edt(() -> find("ModelExplorerSearch", JTextComponent.class).setText("tutorial"));
		// The table view must list the same distinct names as the tree.
		until(() -> names().equals(List.of("Calcium release tutorial", "Diffusion tutorial"))
				&& tableNames().equals(names()));
		// After this click, both views list only Diffusion tutorial.
		edt(() -> find("SearchTypeBIOMODEL", AbstractButton.class).doClick());
		until(() -> names().equals(List.of("Diffusion tutorial")) && tableNames().equals(names()));
		// a date typed in Saved Between stays as typed, and the filter uses it once entered
		JFormattedTextField to = onEdt(() -> find("SearchSavedToField", JFormattedTextField.class));
		// Each character goes in through replaceSelection, one at a time, as typing would, after
		// selectAll clears the old value; commitEdit then turns the text into the field's value so
		// the filter can read it.
		edt(() -> {
			find("SearchSaved", JComboBox.class).setSelectedItem(SearchOptions.Saved.BETWEEN);
			to.selectAll();
			for (char typed : "2020-12-25".toCharArray()) {
				to.replaceSelection(String.valueOf(typed));
			}
			to.commitEdit();
		});
		// The filter's tooltip is expected to show the same day in the default locale's medium
		// date style.
		String day = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).format(LocalDate.of(2020, 12, 25));
		// No model remains after the saved-between filter, and the Filters button's tooltip names
		// the day.
		until(() -> names().isEmpty() && find("ModelExplorerFilters", AbstractButton.class).getToolTipText().contains(day));
		// The field keeps the text as it was typed rather than rewriting it in its display format.
		assertEquals("2020-12-25", onEdt(to::getText));
	}

	@Test
	void refreshReadsWhatTheServerHasNow() throws Exception {
		openSignedIn();
		User alice = requestManager.getDocumentManager().getUser();
		// A null key makes this a new document, saved straight through the database server so the
		// explorer's current listing cannot know of it.
		Version request = new Version(null, "saved elsewhere", alice, null, null, null, VersionFlag.Current, null);
		ModelDatabaseServer.load().saveDocument(alice, new BioModelInfo(request, null, null, VCellSoftwareVersion.fromSystemProperty()),
				XmlHelper.toXML(new BioModel("saved elsewhere", new Model(ModelUnitSystem.createDefaultVCModelUnitSystem()))));
		// Before a refresh, the new model is not listed.
		assertFalse(onEdt(() -> names().contains("saved elsewhere")));
		edt(() -> find("ModelExplorerRefresh", AbstractButton.class).doClick());
		until(() -> names().contains("saved elsewhere"));
	}

	@Test
	void showInModelExplorerSelectsTheModel() throws Exception {
		// Calls showModelExplorer right after signIn without waiting, so the request can arrive
		// before the first listing has finished.
		signIn();
		// shown while the first listing is still on its way, then again once the window is open
		edt(() -> welcome.showModelExplorer(info("Calcium release tutorial")));
		until(() -> "Calcium release tutorial".equals(selected()));
		// anyInfo, because this name is found among both BioModel and MathModel infos.
		edt(() -> welcome.showModelExplorer(anyInfo("Diffusion tutorial")));
		until(() -> "Diffusion tutorial".equals(selected()));
	}

	@Test
	void selectingAModelShowsItsDetailsAndItsReactionDiagram() throws Exception {
		showCalcium();
		assertEquals("Calcium release tutorial", onEdt(() -> find("ModelExplorerDetailsTitle", JTextArea.class).getText()));
		// The diagram is built after the details, so the pane is awaited; find returns null until
		// it exists.
		until(() -> null != find("ModelExplorerReactionDiagramPreviewPane", GraphPane.class));
		// Sorted so the assertion does not depend on the order in which shapes are stored.
		List<String> labels = onEdt(() -> find("ModelExplorerReactionDiagramPreviewPane", GraphPane.class).getGraphModel()
				.getShapes().stream().map(Shape::getLabel).sorted().toList());
		assertEquals(List.of("Ca_cyt", "Ca_er", "IP3", "cytosol", "er", "er_membrane", "pump", "release"), labels);
		// a Ctrl+click adds a model to the selection and shows its details
		edt(() -> {
			JTree tree = find("ModelExplorerTree", JTree.class);
			// The parent is expanded so the row exists and getPathBounds returns a rectangle.
			TreePath path = ModelExplorerTree.find((DefaultMutableTreeNode) tree.getModel().getRoot(), anyInfo("Diffusion tutorial"));
			tree.expandPath(path.getParentPath());
			Rectangle at = tree.getPathBounds(path);
			// A press 2 pixels inside the row with the Ctrl mask should add this row to the
			// selection instead of replacing it.
			tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
					InputEvent.CTRL_DOWN_MASK, at.x + 2, at.y + 2, 1, false, MouseEvent.BUTTON1));
		});
		// Both models are selected and the details follow the one just added.
		until(() -> 2 == find("ModelExplorerTree", JTree.class).getSelectionCount()
				&& "Diffusion tutorial".equals(find("ModelExplorerDetailsTitle", JTextArea.class).getText()));
	}

	@Test
	void aPublicationShowsItsLinks() throws Exception {
		// The panel is used alone, with no window around it.
		ModelExplorerDetailsPanel details = onEdt(ModelExplorerDetailsPanel::new);
		PublicationInfo publication = new PublicationInfo(null, "A paper", new String[] { "A. Author" }, "J 1:2",
				"12345", "10.1000/xyz", "https://example.org/paper", new Date(0));
		edt(() -> details.show(new ModelExplorerTree.Publication(publication, 1), null));
		List<String> links = new ArrayList<>();
		// Each label's tooltip is collected, since the links are shown as label tooltips.
		edt(() -> all(details, JLabel.class).forEach(label -> links.add(label.getToolTipText())));
		// The DOI and the PubMed id are expected as resolver links, and the plain web address as
		// given.
		assertTrue(links.containsAll(List.of("https://doi.org/10.1000/xyz", "https://pubmed.ncbi.nlm.nih.gov/12345",
				"https://example.org/paper")), links.toString());
	}

	@Test
	void selectAllAndTheCopyShortcutCopyTheDetails() throws Exception {
		showCalcium();
		edt(() -> {
			find("ModelExplorerSelectAll", AbstractButton.class).doClick();
			JComponent details = find("ModelExplorerDetails", JComponent.class);
			// Looks up the action bound to the copy shortcut and runs it directly, so no focus or
			// real key event is needed.
			Object copy = details.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
					.get(ShortcutsWizard.keyStrokeFor(ShortcutsWizard.Shortcut.COPY));
			details.getActionMap().get(copy).actionPerformed(new ActionEvent(details, 0, "copy"));
		});
		// Read on the test thread after edt has returned, once the copy action has run.
		String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		assertTrue(copied.startsWith("Calcium release tutorial") && copied.contains("Owner: tutorial"), copied);
	}

	@Test
	void comparesTwoModelsOfOneKindAndRefusesTwoKindsWithTheReason() throws Exception {
		openSignedIn();
		// Looked up once; the later checks read the same button.
		AbstractButton compare = onEdt(() -> find("ModelExplorerCompare", AbstractButton.class));
		// Two BioModels are the same kind, so Compare is shown and enabled.
		select("Calcium release tutorial", "Enzyme saturation");
		assertTrue(onEdt(() -> compare.isShowing() && compare.isEnabled()));
		// A BioModel with Diffusion tutorial, a MathModel, disables Compare, and its tooltip gives
		// the reason.
		select("Calcium release tutorial", "Diffusion tutorial");
		assertFalse(onEdt(compare::isEnabled));
		assertTrue(onEdt(compare::getToolTipText).contains("only models of the same kind"));
		// Another Model... from the Welcome window's menu: the explorer waits for the second model
		edt(() -> welcome.compareInModelExplorer(info("Enzyme saturation")));
		until(() -> find("ModelExplorerCancelCompare", AbstractButton.class).isShowing()
				&& find("ModelExplorerCompareMessage", JLabel.class).getText().contains("Comparing \u201cEnzyme saturation"));
		// wholeLabel returns the text only if the row was measured for it, so the comparing suffix
		// is known not to be cut off.
		assertEquals("Enzyme saturation   \u2014 comparing", onEdt(() -> wholeLabel("Enzyme saturation")));
		// an older MathModel is refused, naming the kind of the model being compared
		select("Diffusion tutorial");
		assertFalse(onEdt(compare::isEnabled));
		assertTrue(onEdt(() -> find("ModelExplorerCompareMessage", JLabel.class).getText()).contains("Choose another BioModel"));
		select("Calcium release tutorial");
		assertTrue(onEdt(compare::isEnabled));
		// Completing the comparison ends the waiting state: the cancel button hides and the suffix
		// disappears.
		edt(compare::doClick);
		assertFalse(onEdt(() -> find("ModelExplorerCancelCompare", AbstractButton.class).isShowing()));
		assertEquals("Enzyme saturation", onEdt(() -> wholeLabel("Enzyme saturation")));
		// The two models' differences show in a comparison window
		until(() -> Arrays.stream(Window.getWindows()).anyMatch(window -> window.isShowing()
				&& "ComparisonWindow".equals(window.getName())));
	}

	@Test
	void aDoubleClickComparesTheRowItBeganOnThoughTheRowsMovedBetweenItsClicks() throws Exception {
		openSignedIn();
		// The same scenario runs once with the tree showing and once with the table showing.
		for (String view : List.of("ModelExplorerTreeView", "ModelExplorerTableView")) {
			edt(() -> find(view, AbstractButton.class).doClick());
			edt(() -> welcome.compareInModelExplorer(info("Calcium release tutorial")));
			until(() -> find("ModelExplorerCancelCompare", AbstractButton.class).isShowing());
			// the bar's new text moves the rows up under the pointer, so the second press lands on another row
			edt(() -> {
				JTree tree = find("ModelExplorerTree", JTree.class);
				JTable table = find("ModelExplorerTable", JTable.class);
				// clicks becomes 1 then 2, so the two event triples together form a double-click,
				// the first on Enzyme saturation and the second on Receptor binding.
				int clicks = 0;
				for (String name : List.of("Enzyme saturation", "Receptor binding")) {
					TreePath path = ModelExplorerTree.find((DefaultMutableTreeNode) tree.getModel().getRoot(), anyInfo(name));
					tree.expandPath(path.getParentPath());
					int row = 0;
					// Walks the table to the row holding the name; a name missing from the table
					// would run past the last row and throw.
					while (!name.equals(table.getValueAt(row, 0).toString())) {
						row++;
					}
					// Coordinates come from whichever view is showing; the tree path is expanded
					// either way.
					Rectangle at = tree.isShowing() ? tree.getPathBounds(path) : table.getCellRect(row, 0, true);
					clicks++;
					// A full press, release and click triple, as a real click produces.
					for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED }) {
						(tree.isShowing() ? tree : table).dispatchEvent(new MouseEvent(tree.isShowing() ? tree : table, id,
								System.currentTimeMillis(), 0, at.x + 2, at.y + 2, clicks, false, MouseEvent.BUTTON1));
					}
				}
			});
			// The comparison must name Enzyme saturation, the row the double-click began on, not
			// the row under the second click.
			until(() -> Arrays.stream(Window.getWindows()).anyMatch(window -> window.isShowing()
					&& window instanceof ComparisonWindow comparison && comparison.getTitle().contains("Enzyme saturation")));
			// Closed so the next pass cannot be satisfied by this pass's comparison window.
			edt(() -> Arrays.stream(Window.getWindows()).filter(ComparisonWindow.class::isInstance).forEach(Window::dispose));
		}
	}

	@Test
	void theBioModelsDatabaseFolderListsTheStandInAndImportOpensANewBioModel() throws Exception {
		openSignedIn();
		// The BioModels Database entries listed in the tree, by id, in tree order.
		assertEquals(List.of("STANDIN0001", "STANDIN0002"), onEdt(() -> treeObjects().stream()
				.filter(BioModelsNetModelInfo.class::isInstance).map(o -> ((BioModelsNetModelInfo) o).getId()).toList()));
		edt(() -> {
			JTree tree = find("ModelExplorerTree", JTree.class);
			// Every node whose label contains the text is selected in turn, so the last match in
			// preorder stays selected.
			for (Object node : Collections.list(((DefaultMutableTreeNode) tree.getModel().getRoot()).preorderEnumeration())) {
				if (String.valueOf(((DefaultMutableTreeNode) node).getUserObject()).contains("Reversible isomerisation")) {
					tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) node).getPath()));
				}
			}
		});
		// the details show the entry once the tree has settled its selection
		edt(() -> find("ModelExplorerImport", AbstractButton.class).doClick());
		// Import opens the new model through the request manager, so it lands in opened.
		until(() -> 1 == opened.size());
		BioModel bioModel = (BioModel) opened.get(0);
		assertEquals("Reversible isomerisation", bioModel.getName());
		// A null version: the imported model has not been saved to the model database.
		assertNull(bioModel.getVersion());
		assertTrue(bioModel.getModel().getSpeciesContexts().length > 0);
	}

	// ---- the rules they rest on

	@Test
	void anEntryTheDatabaseCannotGiveIsReportedNotOpened() throws Exception {
		// Called directly, off the event thread, with an id the database cannot give.
		BioModelsNetPanel.importModel(new BioModelsNetModelInfo("NOSUCH", "missing", true, null), welcome);
		// Searches every showing window's component tree for an option pane whose message names
		// the id.
		until(() -> Arrays.stream(Window.getWindows()).anyMatch(window -> window.isShowing() && all(window, JOptionPane.class)
				.stream().anyMatch(pane -> String.valueOf(pane.getMessage()).contains("NOSUCH"))));
		assertTrue(opened.isEmpty());
	}

	@Test
	void aPublishedModelSavedInThreeVersionsCountsAsOneModel() {
		User curator = new User("curator", new KeyValue(BigDecimal.TEN));
		PublicationInfo paper = new PublicationInfo(new KeyValue(BigDecimal.ONE), "Paper", null, null, null, null, null, null);
		List<VCDocumentInfo> versions = new ArrayList<>();
		// Three versions share name, owner, published flag and paper but differ in key and save
		// time.
		for (int i = 1; i <= 3; i++) {
			versions.add(new BioModelInfo(new Version(new KeyValue(BigDecimal.valueOf(100 + i)), "model", curator,
					new GroupAccess(GroupAccess.GROUPACCESS_ALL), BigDecimal.ONE, new Date(i * 1000L), VersionFlag.Published, null),
					null, new PublicationInfo[] { paper }, null));
		}
		// The tree is built directly, with a signed-in user other than the curator, empty search
		// text and default options.
		DefaultMutableTreeNode root = ModelExplorerTree.build(new ModelExplorerTree.Input(versions, List.of(),
				new User("alice", new KeyValue(BigDecimal.valueOf(2))), "", SearchOptions.defaults(), List.of(), new Date()));
		List<String> shown = new ArrayList<>();
		for (Object node : Collections.list(root.preorderEnumeration())) {
			shown.add(String.valueOf(((DefaultMutableTreeNode) node).getUserObject()));
		}
		// Both the Published folder and the paper's node must count the three versions as one
		// model.
		assertTrue(shown.contains("Published (1)") && shown.stream().anyMatch(s -> s.endsWith("Paper (1)")), shown.toString());
	}

	@Test
	void theSelectAllButtonNamesItsOwnShortcut() throws Exception {
		ModelExplorerDetailsPanel details = onEdt(ModelExplorerDetailsPanel::new);
		// The entry's details show the Select All button; its tooltip must end with its shortcut.
		edt(() -> details.show(new BioModelsNetModelInfo("ID1", "entry", true, null), null));
		String tip = onEdt(() -> WelcomeWindowTest.find(details, AbstractButton.class, "ModelExplorerSelectAll").getToolTipText());
		assertTrue(tip.endsWith("Ctrl+A)"), tip);
	}

	// ---- helpers

	private void signIn() throws Exception {
		// Signs in a test user; the listing that follows is asynchronous.
		requestManager.getClientServerManager().signUp(ClientServerInfo.createLoginInfo("alice", "pw"));
	}

	/**
	 * Settled means the BioModels Database entries are in the tree and the status no longer
	 * reports listing in progress.
	 */
	private void openSignedIn() throws Exception {
		signIn();
		edt(() -> welcome.showModelExplorer(null));
		// settled: the BioModels Database's entries are listed too
		until(() -> treeObjects().stream().anyMatch(BioModelsNetModelInfo.class::isInstance)
				&& !find("ModelExplorerStatus", JLabel.class).getText().startsWith("Listing"));
	}

	/**
	 * Signs in and opens the explorer on the calcium model, waiting until the tree selects it.
	 */
	private void showCalcium() throws Exception {
		signIn();
		edt(() -> welcome.showModelExplorer(info("Calcium release tutorial")));
		until(() -> "Calcium release tutorial".equals(selected()));
	}

	/**
	 * Searches BioModel infos only; orElseThrow fails the test at once if no model has the name.
	 */
	private BioModelInfo info(String name) {
		return Arrays.stream(requestManager.getDocumentManager().getBioModelInfos())
				.filter(info -> name.equals(info.getVersion().getName())).findFirst().orElseThrow();
	}

	/**
	 * BioModels come first, so a BioModel wins if a MathModel has the same name.
	 */
	private VCDocumentInfo anyInfo(String name) {
		List<VCDocumentInfo> all = new ArrayList<>(List.of(requestManager.getDocumentManager().getBioModelInfos()));
		all.addAll(List.of(requestManager.getDocumentManager().getMathModelInfos()));
		return all.stream().filter(info -> name.equals(info.getVersion().getName())).findFirst().orElseThrow();
	}

	/**
	 * Each parent is expanded before selecting so the rows exist; all paths are then set in one
	 * call as a single selection change.
	 */
	private void select(String... names) throws Exception {
		edt(() -> {
			JTree tree = find("ModelExplorerTree", JTree.class);
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
			List<TreePath> paths = new ArrayList<>();
			for (String name : names) {
				TreePath path = ModelExplorerTree.find(root, anyInfo(name));
				tree.expandPath(path.getParentPath());
				paths.add(path);
			}
			tree.setSelectionPaths(paths.toArray(new TreePath[0]));
		});
	}

	/**
	 * Label of the first selected node, or null when nothing is selected.
	 */
	private String selected() {
		TreePath path = find("ModelExplorerTree", JTree.class).getSelectionPath();
		return null == path ? null : String.valueOf(((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject());
	}

	/** The model's row label as drawn, or null where the tree measured the row for another label. */
	private String wholeLabel(String name) {
		// Renders the row with the tree's own renderer and the row's real state, so the preferred
		// width matches what the tree would measure.
		JTree tree = find("ModelExplorerTree", JTree.class);
		TreePath path = ModelExplorerTree.find((DefaultMutableTreeNode) tree.getModel().getRoot(), anyInfo(name));
		int row = tree.getRowForPath(path);
		JLabel drawn = (JLabel) tree.getCellRenderer().getTreeCellRendererComponent(tree, path.getLastPathComponent(),
				tree.isRowSelected(row), tree.isExpanded(row), tree.getModel().isLeaf(path.getLastPathComponent()), row, false);
		// Compares the label's preferred width with the width the tree gave the row.
		return drawn.getPreferredSize().width == tree.getPathBounds(path).width ? drawn.getText() : null;
	}

	/**
	 * Every node's user object in preorder, folders included; find returns null with no explorer
	 * showing, so this then throws NullPointerException, which until treats as not yet.
	 */
	private List<Object> treeObjects() {
		List<Object> objects = new ArrayList<>();
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) find("ModelExplorerTree", JTree.class).getModel().getRoot();
		for (Object node : Collections.list(root.preorderEnumeration())) {
			objects.add(((DefaultMutableTreeNode) node).getUserObject());
		}
		return objects;
	}

	/** The distinct models and geometries listed in the tree, by name. */
	private List<String> names() {
		return treeObjects().stream().filter(o -> null != ModelExplorerTree.documentOf(o))
				.map(o -> ModelExplorerTree.documentOf(o).getVersion().getName()).distinct().sorted().toList();
	}

	/**
	 * Distinct and sorted so it can be compared directly with names.
	 */
	private List<String> tableNames() {
		JTable table = find("ModelExplorerTable", JTable.class);
		List<String> names = new ArrayList<>();
		for (int row = 0; row < table.getRowCount(); row++) {
			names.add(String.valueOf(table.getValueAt(row, 0)));
		}
		return names.stream().distinct().sorted().toList();
	}

	/**
	 * Only the first showing explorer window is searched; null means no explorer is showing.
	 */
	private static <T extends Component> T find(String name, Class<T> type) {
		for (Window window : Window.getWindows()) {
			if (window instanceof ModelExplorerWindow && window.isShowing()) {
				return WelcomeWindowTest.find(window, type, name);
			}
		}
		return null;
	}

	/**
	 * Depth-first over the whole component tree, nested containers included.
	 */
	private static <T extends Component> List<T> all(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : root.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container container) {
				found.addAll(all(container, type));
			}
		}
		return found;
	}

	/**
	 * Wraps the action as a callable that returns null, so onEdt can run it and pass on its
	 * exceptions.
	 */
	private static void edt(EdtAction action) throws Exception {
		onEdt(() -> {
			action.run();
			return null;
		});
	}

	/** Waits for the condition, checked on the event thread. */
	private static void until(Callable<Boolean> condition) throws Exception {
		// A NullPointerException means a component or selection is not there yet and counts as
		// false, so the condition is checked again; other exceptions pass through.
		waitFor(() -> onEdt(() -> {
			try {
				return condition.call();
			} catch (NullPointerException notYet) {
				return false;
			}
		}));
	}
}
