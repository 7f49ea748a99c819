/*
 * Clicks each item of the popup menu that the Welcome window builds for a listed model: export,
 * copying the name and id, models using a geometry, permissions, archive, publish, delete, and the
 * comparisons. Each test saves its documents directly through the signed-in user's document
 * manager. It then builds the menu for the record now in the catalogue, clicks items by component
 * name, and finds the window that opens by the words it shows. Clicks and presses are posted with
 * invokeLater because they may open modal dialogs. Lookups poll every 50 ms for up to about 10
 * seconds.
 */
package cbit.vcell.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cbit.vcell.biomodel.BioModel;
import cbit.vcell.client.server.ClientServerInfo;
import cbit.vcell.clientdb.ClientDocumentManager;
import cbit.vcell.geometry.Geometry;
import cbit.vcell.mapping.SimulationContext;
import cbit.vcell.mathmodel.MathModel;
import cbit.vcell.model.Model;
import cbit.vcell.model.ModelUnitSystem;
import cbit.vcell.parser.Expression;
import cbit.vcell.xml.XmlHelper;
import cbit.xml.merge.XmlTreeDiff;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.calvotec.api.server.ClientServerManager;
import org.calvotec.util.Extent;
import org.calvotec.util.Origin;
import org.calvotec.util.document.GroupAccess;
import org.calvotec.util.document.GroupAccessSome;
import org.calvotec.util.document.VCDocument;
import org.calvotec.util.document.VCDocumentInfo;
import org.calvotec.util.document.VersionFlag;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of the listed-model menu, each clicked in the menu the Welcome window builds, for a user signed in to the
 * model database stand-in.
 */
class ListedModelActionsTest {
	/**
	 * A fresh folder per test for the database, the settings file and exported files.
	 */
	@TempDir
	Path folder;
	ClientRequestManager requestManager;
	ClientDocumentManager alice;
	WelcomeWindowManager welcome;

	@BeforeEach
	void signIn() throws Exception {
		// Set before the request manager is built, so that the database and settings used are this
		// test's own.
		System.setProperty("vcell.database.folder", folder.resolve("db").toString());
		System.setProperty("vcell.configuration.file", folder.resolve("settings").toString());
		requestManager = new ClientRequestManager();
		requestManager.getClientServerManager().signUp(ClientServerInfo.createLoginInfo("alice", "pw"));
		// Cast to reach save, getDocument and initAllDatabaseInfos, which the tests call directly.
		alice = (ClientDocumentManager) requestManager.getDocumentManager();
		// Built on the event thread. No window is shown, and the tests use its menus and component
		// directly.
		SwingUtilities.invokeAndWait(() -> welcome = new WelcomeWindowManager(requestManager));
	}

	@AfterEach
	void closeWindows() throws Exception {
		SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
		System.clearProperty("vcell.database.folder");
		System.clearProperty("vcell.configuration.file");
	}

	@Test
	void exportWritesTheModelToTheChosenFile() throws Exception {
		// The species A is saved with initial value 7. The exported file must carry it back as
		// "7.0".
		VCDocumentInfo info = alice.save(bioModel("Exported", 7));
		File file = folder.resolve("exported.vcml").toFile();
		click(menu(info), "ExportSavetoFileMenuItem");
		// The file chooser dialog is found by the words "Export Exported" it shows.
		Window chooser = window("Export Exported");
		SwingUtilities.invokeLater(() -> {
			JFileChooser fileChooser = find(chooser, JFileChooser.class).get(0);
			fileChooser.setSelectedFile(file);
			fileChooser.approveSelection();
		});
		waitFor(() -> file.length() > 0);
		// The test waits for the file to have content and for the export task to end before
		// parsing it.
		settled();
		BioModel exported = (BioModel) XmlHelper.fromXML(Files.readString(file.toPath()));
		assertEquals("Exported", exported.getName());
		assertEquals("7.0", exported.getModel().getSpeciesContexts()[0].getExpression().infix());
	}

	@Test
	void copyNameAndIdNumber() throws Exception {
		VCDocumentInfo info = alice.save(bioModel("Copied", 1));
		click(menu(info), "CopyNameMenuItem");
		assertEquals("Copied", clipboard());
		click(menu(info), "CopyBioModelIDNumberMenuItem");
		// The id number copied is the version key as a string.
		assertEquals(info.getVersion().getVersionKey().toString(), clipboard());
	}

	@Test
	void modelsUsingGeometryListsTheModelsWhoseDocumentsHoldIt() throws Exception {
		// Two geometries: one that documents use and one that nothing uses.
		VCDocumentInfo flat = alice.save(new Geometry("Flat", 2, new Extent(20, 10, 1), new Origin(0, 0, 0)));
		VCDocumentInfo unused = alice.save(new Geometry("Unused", 2, new Extent(20, 10, 1), new Origin(0, 0, 0)));
		// Loaded back from the database, so the math model and the BioModel refer to the saved
		// geometry.
		Geometry saved = (Geometry) alice.getDocument(flat);
		alice.save(new MathModel("Math on flat", saved, "math"));
		BioModel bioModel = bioModel("Bio on flat", 1);
		bioModel.addSimulationContext(new SimulationContext("app", SimulationContext.Application.NETWORK_DETERMINISTIC,
				saved));
		alice.save(bioModel);
		alice.save(bioModel("Bio elsewhere", 1));

		click(menu(flat), "ModelsUsingGeometryMenuItem");
		String listed = text(window("Models Using Geometry"));
		// Both models on "Flat" are listed with their kind and quoted name. The model on no
		// geometry is not listed.
		assertTrue(listed.contains("BioModel \"Bio on flat\"") && listed.contains("MathModel \"Math on flat\""), listed);
		assertFalse(listed.contains("elsewhere"), listed);
		// Closes the list so that the next lookup finds the new window.
		press(window("Models Using Geometry"), "OK");

		click(menu(unused), "ModelsUsingGeometryMenuItem");
		assertTrue(text(window("Models Using Geometry")).contains("No saved model uses the Geometry \"Unused\""));
	}

	@Test
	void permissionsMakePublicShareWithANamedUserAndPrivateAgainAndCancelChangesNothing() throws Exception {
		// A second user with its own server manager, sharing the same database folder through the
		// system property.
		ClientServerManager bobServer = new ClientServerManager();
		bobServer.signUp(ClientServerInfo.createLoginInfo("bob", "pw"));
		ClientDocumentManager bob = bobServer.getDocumentManager();
		VCDocumentInfo info = alice.save(bioModel("Shared", 1));

		permissions(info, "PublicRadio", null, "ConfirmChangesButton");
		// Public means the group id GROUPACCESS_ALL. The change applies later, so the test polls
		// current.
		waitFor(() -> GroupAccess.GROUPACCESS_ALL.equals(current(info).getVersion().getGroupAccess().getGroupid()));

		permissions(info, "SharedRadio", "bob", "ConfirmChangesButton");
		waitFor(() -> current(info).getVersion().getGroupAccess() instanceof GroupAccessSome);
		assertEquals("bob", ((GroupAccessSome) current(info).getVersion().getGroupAccess()).getNormalGroupMembers()[0]
				.getName());
		// The second user reloads its catalogue to see the share. The record is matched by
		// equality, the same way current matches it.
		bob.initAllDatabaseInfos();
		assertTrue(Arrays.asList(bob.getBioModelInfos()).contains(info));

		permissions(info, "PrivateRadio", null, "ConfirmChangesButton");
		waitFor(() -> GroupAccess.GROUPACCESS_NONE.equals(current(info).getVersion().getGroupAccess().getGroupid()));
		bob.initAllDatabaseInfos();
		assertFalse(Arrays.asList(bob.getBioModelInfos()).contains(info));

		// Choosing Public and then Cancel must leave the model private, even after the catalogue
		// is reloaded.
		permissions(info, "PublicRadio", null, "CancelChangesButton");
		settled();
		alice.initAllDatabaseInfos();
		assertEquals(GroupAccess.GROUPACCESS_NONE, current(info).getVersion().getGroupAccess().getGroupid());
	}

	@Test
	@SuppressWarnings("unchecked")
	void archiveAndPublishSetTheFlags() throws Exception {
		VCDocumentInfo archived = alice.save(bioModel("To archive", 1));
		VCDocumentInfo published = alice.save(bioModel("To publish", 1));
		// the Personal and Recent Models lists show the archived record at once, still selected
		SwingUtilities.invokeAndWait(() -> welcome.updateConnectionStatus(requestManager.getConnectionStatus()));
		// Only the two named lists are kept. The test waits below until both exist and each holds
		// the two saved models.
		List<JList<VCDocumentInfo>> lists = find(welcome.getComponent(), JList.class).stream()
				.filter(list -> List.of("MINEModelsList", "RecentModelsList").contains(list.getName()))
				.map(list -> (JList<VCDocumentInfo>) list).toList();
		waitFor(() -> 2 == lists.size() && lists.stream().allMatch(list -> 2 == list.getModel().getSize()));
		// Selects the record to archive in both lists. false means the list is not scrolled to it.
		SwingUtilities.invokeAndWait(() -> lists.forEach(list -> list.setSelectedValue(archived, false)));
		click(menu(archived), "ArchiveMenuItem");
		waitFor(() -> lists.stream().map(JList::getSelectedValue)
				.allMatch(model -> null != model && VersionFlag.Archived == model.getVersion().getFlag()));
		// An archived record's Delete item is disabled, checked in each list's menu.
		SwingUtilities.invokeAndWait(() -> lists.forEach(list -> assertFalse(
				item(welcome.createModelMenu(list.getSelectedValue()), "DeleteMenuItem").isEnabled())));
		click(menu(published), "PublishMenuItem");
		waitFor(() -> VersionFlag.Published == current(published).getVersion().getFlag());
		// Publishing also makes the model public.
		assertEquals(GroupAccess.GROUPACCESS_ALL, current(published).getVersion().getGroupAccess().getGroupid());
	}

	@Test
	void deleteRemovesTheModelAfterTheQuestionAndNoKeepsIt() throws Exception {
		VCDocumentInfo info = alice.save(bioModel("Doomed", 1));
		click(menu(info), "DeleteMenuItem");
		// "No" must keep the model, both in the catalogue and after reloading it from the
		// database.
		press(window("Delete the BioModel \"Doomed\""), "No");
		settled();
		alice.initAllDatabaseInfos();
		assertNotNull(current(info));

		click(menu(info), "DeleteMenuItem");
		// "Yes" removes it. The test polls until current finds nothing, then reloads to confirm.
		press(window("Delete the BioModel \"Doomed\""), "Yes");
		waitFor(() -> null == current(info));
		alice.initAllDatabaseInfos();
		assertEquals(null, current(info));
	}

	@Test
	void compareWithEditionsAndAnotherModelShowTheRealDifferences() throws Exception {
		BioModel bioModel = bioModel("Edited", 1);
		// Three editions: A = 1; then B = 2 added; then A changed to 5.
		VCDocumentInfo first = alice.save(bioModel);
		bioModel.getModel().addSpeciesContext("B", bioModel.getModel().getStructures()[0], new Expression(2));
		VCDocumentInfo second = alice.save(bioModel);
		bioModel.getModel().getSpeciesContexts()[0].setExpression(new Expression(5));
		VCDocumentInfo third = alice.save(bioModel);
		String changedA = "Expression: 1.0 \u2192 5.0  (changed)";
		String addedB = "Species \"B\"  (added)";

		click(menu(third), "PreviousEditionMenuItem");
		// Third against second: only A changed, 1.0 to 5.0.
		assertEquals(List.of("1 difference", changedA), comparison());

		click(menu(first), "LatestEditionMenuItem");
		// First against latest: A changed and B added.
		assertEquals(List.of("2 differences", changedA, addedB), comparison());

		click(menu(second), "AnotherEditionMenuItem");
		Window ask = window("Compare With Another Edition");
		SwingUtilities.invokeAndWait(() -> {
			JComboBox<?> editions = find(ask, JComboBox.class).get(0);
			// Compared with the second edition, the edition at index 0 differs only by the added
			// B, as the first edition did.
			editions.setSelectedIndex(0);
		});
		press(ask, "OK");
		assertEquals(List.of("1 difference", addedB), comparison());

		VCDocumentInfo other = alice.save(bioModel("Other", 1));
		JPopupMenu[] menu = new JPopupMenu[1];
		// The menu is built directly for the third edition, with a callback that does nothing.
		SwingUtilities.invokeAndWait(() -> menu[0] = new ListedModelActions(welcome).createMenu(third, () -> {
		}));
		click(menu[0], "AnotherModelMenuItem");
		Window picker = window("Compare Edited With");
		SwingUtilities.invokeAndWait(() -> {
			JComponent personal = named(picker, JComponent.class, "MINEModelsView");
			// Walks up from the personal models view and selects it in each enclosing tabbed pane,
			// so that it is the tab shown.
			for (Component shown = personal; null != shown.getParent(); shown = shown.getParent()) {
				if (shown.getParent() instanceof JTabbedPane tabs) {
					tabs.setSelectedComponent(shown);
				}
			}
			find(personal, JList.class).get(0).setSelectedValue(other, false);
		});
		press(picker, "Compare");
		// "Other" has a different name, A = 1 and no B, so it shows three differences.
		assertEquals(List.of("3 differences", "Name: Edited \u2192 Other  (changed)",
				"Expression: 5.0 \u2192 1.0  (changed)", "Species \"B\"  (removed)"), comparison());

		BioModel same = bioModel("Same", 1);
		alice.save(same);
		// The second save of an unchanged model. Comparing it with its previous edition finds
		// nothing.
		click(menu(alice.save(same)), "PreviousEditionMenuItem");
		assertEquals(List.of("No differences"), comparison());
	}

	/**
	 * One feature "cell" holding species A with the given initial value.
	 */
	private static BioModel bioModel(String name, double a) throws Exception {
		Model model = new Model(ModelUnitSystem.createDefaultVCModelUnitSystem());
		model.addSpeciesContext("A", model.addFeature("cell"), new Expression(a));
		return new BioModel(name, model);
	}

	/** The record in the user's catalogue with the same key, or null. */
	private VCDocumentInfo current(VCDocumentInfo info) {
		// Looks in all three kinds of records, matching by equality with the given record. This
		// returns the catalogue's current copy, with up-to-date flags and access, or null after a
		// delete.
		return Stream.of(alice.getBioModelInfos(), alice.getMathModelInfos(), alice.getGeometryInfos())
				.flatMap(Arrays::stream).filter(info::equals).findFirst().orElse(null);
	}

	/** The menu the Welcome window shows for the model. */
	private JPopupMenu menu(VCDocumentInfo info) throws Exception {
		// A one-slot array, because the lambda cannot assign a local variable.
		JPopupMenu[] menu = new JPopupMenu[1];
		SwingUtilities.invokeAndWait(() -> menu[0] = welcome.createModelMenu(current(info)));
		return menu[0];
	}

	private static JMenuItem item(Container menu, String name) {
		// A JMenu keeps its items in its popup, which getMenuComponents returns. The search
		// descends into submenus and returns the first item with the name.
		for (Component component : menu instanceof JMenu submenu ? submenu.getMenuComponents() : menu.getComponents()) {
			JMenuItem found = !(component instanceof JMenuItem item) ? null
					: name.equals(item.getName()) ? item : item instanceof JMenu submenu ? item(submenu, name) : null;
			if (null != found) {
				return found;
			}
		}
		return null;
	}

	/** Clicks the enabled item later, since what it opens may be modal, and waits until it has run or blocks. */
	private static void click(JPopupMenu menu, String name) throws Exception {
		JMenuItem item = item(menu, name);
		assertTrue(item.isEnabled(), name);
		SwingUtilities.invokeLater(item::doClick);
		// An empty task queued behind the click. A modal dialog keeps dispatching events, so this
		// returns even when the click is left waiting in one.
		SwingUtilities.invokeAndWait(() -> {
		});
	}

	/** Opens the permissions, picks the choice, names a user to share with (if any) and presses the button. */
	private void permissions(VCDocumentInfo info, String choice, String user, String button) throws Exception {
		// The dialog is found by the question it shows. Choosing Shared needs a user name added
		// before confirming.
		click(menu(info), "PermissionsMenuItem");
		Window dialog = window("Who may open this document");
		SwingUtilities.invokeAndWait(() -> {
			named(dialog, AbstractButton.class, choice).doClick();
			if (null != user) {
				named(dialog, JTextComponent.class, "ShareNameField").setText(user);
				named(dialog, AbstractButton.class, "AddUserButton").doClick();
			}
		});
		// Posted, then the test waits until the dialog closes.
		SwingUtilities.invokeLater(() -> named(dialog, AbstractButton.class, button).doClick());
		waitFor(() -> !dialog.isShowing());
	}

	/**
	 * The comparison window's count of differences and its rows for them as drawn (an added or removed element's
	 * row, not its contents' rows); the window is closed after.
	 */
	private static List<String> comparison() throws Exception {
		// The comparison window is found by the word "Older:" in its text.
		Window window = window("Older:");
		List<String> rows = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			String summary = named(window, JLabel.class, "ComparisonSummary").getText();
			// The count is the text between the last "<br>" and "</html>". For example, "…<br>2
			// differences</html>" gives "2 differences".
			rows.add(summary.substring(summary.lastIndexOf("<br>") + 4, summary.indexOf("</html>")));
			JTree tree = named(window, JTree.class, "ComparisonTree");
			// Row 0, the root, is skipped. A changed row is kept only when its parent is
			// unchanged, so the children of an added or removed element are not listed again.
			for (int row = 1; row < tree.getRowCount(); row++) {
				TreePath path = tree.getPathForRow(row);
				if (XmlTreeDiff.Change.SAME != change(path.getLastPathComponent())
						&& XmlTreeDiff.Change.SAME == change(path.getParentPath().getLastPathComponent())) {
					rows.add(text(tree, row));
				}
			}
			// Disposed so the next comparison finds its own new window.
			window.dispose();
		});
		return rows;
	}

	private static XmlTreeDiff.Change change(Object treeNode) {
		return ((XmlTreeDiff.DiffNode) ((DefaultMutableTreeNode) treeNode).getUserObject()).getChange();
	}

	private static String clipboard() throws Exception {
		return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
	}

	/** The showing window whose text holds the words, once it shows. */
	private static Window window(String words) throws Exception {
		Window[] found = new Window[1];
		// Each attempt first sleeps, then scans the showing windows on the event thread. The test
		// fails with the words as its message after 200 attempts.
		for (int i = 0; i < 200 && null == found[0]; i++) {
			Thread.sleep(50);
			SwingUtilities.invokeAndWait(() -> found[0] = Arrays.stream(Window.getWindows())
					.filter(w -> w.isShowing() && text(w).contains(words)).findFirst().orElse(null));
		}
		assertNotNull(found[0], words);
		return found[0];
	}

	private static void press(Window window, String buttonText) throws Exception {
		// The first button with that text. The test then waits until the window is no longer
		// showing.
		AbstractButton button = find(window, AbstractButton.class).stream()
				.filter(b -> buttonText.equals(b.getText())).findFirst().orElseThrow();
		SwingUtilities.invokeLater(button::doClick);
		waitFor(() -> !window.isShowing());
	}

	private static <T extends Component> T named(Container container, Class<T> type, String name) {
		return find(container, type).stream().filter(c -> name.equals(c.getName())).findFirst().orElseThrow();
	}

	/**
	 * Includes the component itself, then all its descendants depth first, returning every match.
	 */
	private static <T> List<T> find(Component component, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(component)) {
			found.add(type.cast(component));
		}
		if (component instanceof Container container) {
			for (Component child : container.getComponents()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}

	/** The title and the texts of the labels, buttons, fields, lists and tree rows (as drawn), a line each. */
	private static String text(Component component) {
		StringBuilder text = new StringBuilder();
		// Only a dialog has a title here. A label with no text is skipped.
		if (component instanceof Dialog dialog) {
			text.append(dialog.getTitle()).append('\n');
		}
		for (Component c : find(component, Component.class)) {
			if (c instanceof JLabel label && null != label.getText()) {
				text.append(label.getText()).append('\n');
			} else if (c instanceof AbstractButton button) {
				text.append(button.getText()).append('\n');
			} else if (c instanceof JTextComponent field) {
				text.append(field.getText()).append('\n');
			} else if (c instanceof JList<?> list) {
				for (int i = 0; i < list.getModel().getSize(); i++) {
					text.append(list.getModel().getElementAt(i)).append('\n');
				}
			} else if (c instanceof JTree tree) {
				for (int row = 0; row < tree.getRowCount(); row++) {
					text.append(text(tree, row)).append('\n');
				}
			}
		}
		return text.toString();
	}

	/** The tree's row as drawn. */
	private static String text(JTree tree, int row) {
		Object node = tree.getPathForRow(row).getLastPathComponent();
		// Renders the row unselected, expanded, not as a leaf and without focus. The renderer's
		// component is taken as a label and its text is read.
		return ((JLabel) tree.getCellRenderer().getTreeCellRendererComponent(tree, node, false, true, false, row,
				false)).getText();
	}

	/** Waits until the event queue is through and no dispatched task is left running. */
	private static void settled() throws Exception {
		// The empty task returns once the events queued before it have run. The test then waits
		// until no ClientTaskDispatcher thread is alive.
		SwingUtilities.invokeAndWait(() -> {
		});
		waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> thread.getName().startsWith("ClientTaskDispatcher")));
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 200 checks, 50 ms apart. The final assertion checks once more, so a condition that
		// turns true at the very end still passes.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean(), "timed out");
	}
}
