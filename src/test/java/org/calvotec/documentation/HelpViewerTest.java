/*
 * Each test opens the help window through HelpViewer.showHelp on the event thread and finds it
 * among the open windows with isHelpWindow. Afterwards the test returns to the built-in help and
 * disposes every window. Components are looked up by name through WelcomeWindowTest.find. onEdt
 * runs a check on the event dispatch thread, and waitFor waits for a condition that comes true
 * later. The tests cover Ctrl-T opening a tab, clicks reaching help while a modal dialog is open,
 * choosing a search result again, and a source folder shown again after a failed reload.
 */
package org.calvotec.documentation;

import static cbit.vcell.client.WelcomeWindowTest.onEdt;
import static cbit.vcell.client.WelcomeWindowTest.waitFor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import cbit.vcell.client.WelcomeWindowTest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The help window's jobs, opened as the client opens it.
 */
class HelpViewerTest {

	/**
	 * The help window found in open(), or null when none was showing.
	 */
	private Window window;

	@BeforeEach
	void open() throws Exception {
		window = onEdt(() -> {
			HelpViewer.showHelp();
			for (Window open : Window.getWindows()) {
				// isShowing skips help windows that exist but are hidden or disposed.
				if (HelpViewer.isHelpWindow(open) && open.isShowing()) {
					return open;
				}
			}
			return null;
		});
	}

	@AfterEach
	void close() throws Exception {
		onEdt(() -> {
			// forgets a source folder, in the window and in the remembered settings
			find(AbstractButton.class, "HelpUseBuiltIn").doClick();
			// Every window is disposed, not only help, so a dialog left by a failed test does not
			// reach the next test.
			for (Window open : Window.getWindows()) {
				open.dispose();
			}
			return null;
		});
	}

	@Test
	void ctrlTOnAPageOpensANewTab() throws Exception {
		onEdt(() -> {
			int tabs = pages().getTabCount();
			Component page = WelcomeWindowTest.find(pages().getSelectedComponent(), JEditorPane.class, "HelpPage");
			// processKeyBindings hands the key straight to the page's bindings, without needing
			// focus, with HelpViewer.menuMask() as the modifier.
			SwingUtilities.processKeyBindings(new KeyEvent(page, KeyEvent.KEY_PRESSED, 0, HelpViewer.menuMask(),
					KeyEvent.VK_T, KeyEvent.CHAR_UNDEFINED));
			assertEquals(tabs + 1, pages().getTabCount());
			return null;
		});
	}

	@Test
	void helpTakesClicksWhileAModalDialogIsOpen() throws Exception {
		// The dialog is shown with invokeLater, because setVisible on an application-modal dialog
		// blocks until it closes, and inside onEdt that call would hang the test.
		JDialog dialog = onEdt(() -> new JDialog((Frame) null, "Save As", Dialog.ModalityType.APPLICATION_MODAL));
		SwingUtilities.invokeLater(() -> dialog.setVisible(true));
		waitFor(() -> onEdt(dialog::isShowing));
		int tabs = onEdt(() -> {
			HelpViewer.showHelp(HelpIds.MODEL_UNITS);
			return pages().getTabCount();
		});
		// A click posted to a window the dialog blocks is dropped, as a click of the mouse would be.
		Component plus = onEdt(() -> find(AbstractButton.class, "HelpNewTab"));
		// The press and release pass through the system event queue, unlike doClick, so they meet
		// the dialog's modal block; (3, 3) lies inside the button, and the click count is 1.
		for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
			Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
					new MouseEvent(plus, id, 0, 0, 3, 3, 1, false, MouseEvent.BUTTON1));
		}
		// Posted events run later, so the new tab is waited for rather than checked at once.
		waitFor(() -> onEdt(() -> pages().getTabCount() == tabs + 1));
		onEdt(() -> {
			// Disposing the dialog here ends its modality before close() clicks in the help
			// window.
			dialog.dispose();
			return null;
		});
	}

	@Test
	void aSearchResultChosenAgainAfterLeavingItsPageOpensIt() throws Exception {
		onEdt(() -> {
			JTextField search = find(JTextField.class, "HelpSearch");
			search.setText("unit system");
			// postActionEvent runs the search as pressing Enter would, opening the first result.
			search.postActionEvent();
			assertEquals("Model Units", shownTitle());
			find(AbstractButton.class, "HelpHome").doClick();
			assertEquals("Contents", shownTitle());
			// The first result is chosen again after leaving its page through Home, and its page
			// must open again.
			find(JList.class, "HelpSearchResults").setSelectedIndex(0);
			assertEquals("Model Units", shownTitle());
			return null;
		});
	}

	@Test
	void folderBackUnchangedAfterAFailedReloadIsShownAgain(@TempDir Path temp) throws Exception {
		// A help source folder whose one page holds the given text.
		Path root = HelpChecksTest.folder(temp.resolve("help"), "Text.");
		onEdt(() -> {
			find(HelpViewer.class, null).loadSourceFolder(root.toFile(), true);
			return null;
		});
		// Loading ends later than the call returns, so the banner is waited for.
		waitFor(() -> banner().startsWith("<html>Showing help from the source folder"));
		// Moving the folder away makes the viewer's next reload fail, and the banner says so;
		// moving it back must bring the source-folder banner again.
		Files.move(root, temp.resolve("away"));
		waitFor(() -> banner().contains("Reloading failed"));
		Files.move(temp.resolve("away"), root);
		waitFor(() -> banner().startsWith("<html>Showing help from the source folder"));
	}

	private String banner() throws Exception {
		// Read on the event thread, since waitFor calls this from the test thread.
		return onEdt(() -> find(JLabel.class, "HelpSourceFolder").getText());
	}

	/**
	 * Like find and shownTitle, this touches Swing components, so call it only inside onEdt.
	 */
	private JTabbedPane pages() {
		return find(JTabbedPane.class, "HelpPages");
	}

	private String shownTitle() {
		return pages().getTitleAt(pages().getSelectedIndex());
	}

	private <T extends Component> T find(Class<T> type, String name) {
		return WelcomeWindowTest.find(window, type, name);
	}
}
