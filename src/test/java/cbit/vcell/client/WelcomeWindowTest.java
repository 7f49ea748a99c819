/*
 * Opens the Welcome window through its manager and a new ClientRequestManager on the Swing event
 * thread, with the database and settings file inside a temporary folder. It drives the window as a
 * user would, by clicking named buttons and answering option panes. The tests cover its title,
 * menus and placement; signing up, logging in and out and trying as a guest; a login remembered
 * across a restart; the recent-models list and its search; the server-version notice; the
 * keep-open and help buttons; and appearance choices restored at the next start. Restarts call
 * close and then start within one test, reusing the same temporary folder. The static helpers
 * search component trees, run work on the event thread with its exceptions rethrown, and poll a
 * condition for about ten seconds.
 */
package cbit.vcell.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cbit.vcell.biomodel.BioModel;
import cbit.vcell.client.desktop.WelcomePanel;
import cbit.vcell.client.desktop.WelcomeWindow;
import cbit.vcell.client.laf.VCellFonts;
import cbit.vcell.client.laf.VCellLookAndFeel;
import cbit.vcell.model.Model;
import cbit.vcell.model.ModelUnitSystem;
import cbit.vcell.resource.VCellConfiguration;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.calvotec.api.server.ConnectionStatus;
import org.calvotec.client.logicalwindow.LWTopFrame;
import org.calvotec.util.document.VCellSoftwareVersion;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Welcome window's jobs, through the classes the client's start joins. */
public class WelcomeWindowTest {
	@TempDir
	Path folder;
	WelcomeWindow window;
	WelcomeWindowManager manager;

	@BeforeEach
	void start() throws Exception {
		// The properties must be in place before the manager and window are built.
		System.setProperty("vcell.database.folder", folder.resolve("db").toString());
		System.setProperty(VCellConfiguration.FILE_PROPERTY, folder.resolve("settings.properties").toString());
		// Returns null only because a Callable must return a value.
		onEdt(() -> {
			manager = new WelcomeWindowManager(new ClientRequestManager());
			window = new WelcomeWindow(manager);
			((WelcomePanel) manager.getComponent()).packAndCenter();
			window.setVisible(true);
			return null;
		});
	}

	@AfterEach
	void close() throws Exception {
		onEdt(() -> {
			for (Window open : Window.getWindows()) {
				open.dispose();
			}
			return null;
		});
		System.clearProperty("vcell.database.folder");
		System.clearProperty(VCellConfiguration.FILE_PROPERTY);
		// Also clears the server version, which only showsTheVersionMismatch sets.
		System.clearProperty("vcell.server.softwareVersion");
	}

	@Test
	void opensCentredTitledWithTheVersionWithItsMenus() throws Exception {
		assertTrue(window.getTitle().contains(VCellSoftwareVersion.fromSystemProperty().getVersionNumber()));
		JMenuBar menus = window.getJMenuBar();
		assertEquals("File Window Help", menus.getMenu(0).getText() + " " + menus.getMenu(1).getText() + " "
				+ menus.getMenu(2).getText());
		Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		assertTrue(window.getWidth() > 300 && window.getHeight() > 150);
		// Centred at its biggest size, then packed to what shows, so its middle stays near the screen's.
		assertTrue(Math.abs(window.getX() + window.getWidth() / 2 - screen.getCenterX()) < screen.width / 10);
		// Closing the only window quits; with another window open it does not.
		assertTrue(window.closingQuits());
	}

	@Test
	void signsUpLogsOutRefusesAWrongPasswordAndTriesAsGuest() throws Exception {
		// A thread-safe list, since connection events may arrive on a thread other than the one
		// running the assertions.
		List<Integer> statuses = new CopyOnWriteArrayList<>();
		((ClientRequestManager) manager.getRequestManager()).getClientServerManager().addPropertyChangeListener(e -> {
			if (e.getNewValue() instanceof ConnectionStatus status) {
				statuses.add(status.getStatus());
			}
		});
		logIn("Sign Up", "alice", "secret");
		waitFor(() -> account().equals("Logged in as alice"));
		click("WelcomeAccountButton");
		waitFor(() -> account().equals("Not logged in"));
		// Sign-up and log-out together must report exactly these three status codes, in this
		// order.
		assertEquals(List.of(3, 1, 0), statuses);

		logIn("Log In", "alice", "wrong");
		// The wrong password is refused with an error pane. Disposing its window clears it, so
		// later searches do not find it again.
		JOptionPane error = waitForPane(pane -> String.valueOf(pane.getMessage()).contains("Wrong password"));
		onEdt(() -> {
			SwingUtilities.getWindowAncestor(error).dispose();
			return null;
		});
		assertEquals("Not logged in", account());

		click("WelcomeGuest");
		waitFor(() -> account().equals("Logged in as a guest"));
		// A guest still sees the sign-up button.
		assertTrue(find(window, AbstractButton.class, "WelcomeSignUp").isVisible());
		onEdt(() -> {
			// Feeding statuses to the window directly checks its account text without a real
			// server connection.
			window.updateConnectionStatus(new ConnectionStatus(3, "vcellguest"));
			return null;
		});
		assertEquals("Reconnecting...", account());
		onEdt(() -> {
			window.updateConnectionStatus(new ConnectionStatus(2, "vcellguest"));
			return null;
		});
		assertEquals("Disconnected from the VCell server", account());
	}

	@Test
	void theNextStartIsLoggedInAsTheSameAccountUntilLogOut() throws Exception {
		logIn("Sign Up", "carol", "secret");
		waitFor(() -> account().equals("Logged in as carol"));
		// Closing and starting again within the test acts as a restart that reuses the same
		// settings file.
		close();
		start();
		waitFor(() -> account().equals("Logged in as carol"));
		click("WelcomeAccountButton");
		waitFor(() -> account().equals("Not logged in"));
		// Logging out removes the remembered user from the settings.
		assertEquals(null, VCellConfiguration.getValue("vcell.client.login.user", null));
	}

	@Test
	void listsTheUsersModelsAndTheSeedsAndSearchNarrowsThem() throws Exception {
		logIn("Sign Up", "bob", "secret");
		// The document manager appears only after the sign-up has finished, so the test waits for
		// it.
		waitFor(() -> null != manager.getRequestManager().getDocumentManager());
		((cbit.vcell.clientdb.ClientDocumentManager) manager.getRequestManager().getDocumentManager())
				.save(new BioModel("Bob's pathway", new Model(ModelUnitSystem.createDefaultVCModelUnitSystem())));
		JList<?> recent = find(window, JList.class, "RecentModelsList");
		// The saved model reaches the recent-models list with no further step.
		waitFor(() -> 1 == recent.getModel().getSize());
		assertEquals("Bob's pathway", ((org.calvotec.util.document.VCDocumentInfo) recent.getModel().getElementAt(0))
				.getVersion().getName());
		// Enter opens the chosen model in a document window
		onEdt(() -> {
			recent.setSelectedIndex(0);
			recent.getActionMap().get("openModel").actionPerformed(null);
			return null;
		});
		// A document window joins the client's live windows once the model opens.
		waitFor(() -> LWTopFrame.liveWindows().anyMatch(w -> w.get() instanceof cbit.vcell.client.desktop.DocumentWindow));
		JTextField search = find(window, JTextField.class, "WelcomeSearch");
		onEdt(() -> {
			// A search text that matches nothing empties the list.
			search.setText("nothing like it");
			return null;
		});
		waitFor(() -> 0 == recent.getModel().getSize());
	}

	@Test
	void showsTheVersionMismatch() throws Exception {
		// The version property is set between close and start, so the new window can read it while
		// it is built.
		close();
		System.setProperty("vcell.server.softwareVersion", "99.0.0");
		start();
		assertTrue(find(window, JLabel.class, "WelcomeVersionNotice").isShowing());
	}

	@Test
	void keepsTheKeepOpenChoiceAndLearnOpensTheHelp() throws Exception {
		// The choice is written to the settings at once and reads back through the manager.
		click("WelcomeKeepOpen");
		assertEquals("true", VCellConfiguration.getValue("vcell.client.welcome.keepOpen", null));
		assertTrue(WelcomeWindowManager.isKeptOpen());

		click("WelcomeLearn");
		// The help window must be a live window other than the Welcome window, with the help
		// title.
		waitFor(() -> LWTopFrame.liveWindows().anyMatch(w -> w.get() != window
				&& w.get().getTitle().startsWith("Virtual Cell Help")));
	}

	@Test
	void theWindowMenusAppearanceChoicesAreRestoredAtTheNextStart() throws Exception {
		// The current look and feel and font size are recorded so the finally block can restore
		// them for later tests.
		javax.swing.LookAndFeel before = javax.swing.UIManager.getLookAndFeel();
		float size = VCellFonts.getSize();
		try {
			JMenu menu = window.getJMenuBar().getMenu(1);
			JMenu sizes = (JMenu) find(menu.getPopupMenu(), JMenu.class, "FontSizeMenu");
			// The last entry of the font size menu is expected to be larger than the current size.
			onEdt(() -> {
				((AbstractButton) sizes.getMenuComponent(sizes.getMenuComponentCount() - 1)).doClick();
				return null;
			});
			float chosen = VCellFonts.getSize();
			assertTrue(chosen > size);
			JMenu themes = (JMenu) find(menu.getPopupMenu(), JMenu.class, "ThemeMenu");
			onEdt(() -> {
				themes.setSelected(true);
				for (Component item : themes.getMenuComponents()) {
					// Clicks the theme item labelled Nimbus.
					if ("Nimbus".equals(((AbstractButton) item).getText())) {
						((AbstractButton) item).doClick();
					}
				}
				return null;
			});
			// The look and feel switch may land after the click returns, so the test waits for it.
			waitFor(() -> "Nimbus".equals(javax.swing.UIManager.getLookAndFeel().getName()));

			// Resetting to the old look and size and then running the client's start-up steps must
			// bring back Nimbus and the chosen size from the saved settings.
			onEdt(() -> {
				javax.swing.UIManager.setLookAndFeel(before);
				VCellFonts.setSize(size);
				VCellLookAndFeel.initializeVCellLookAndFeel();
				VCellFonts.restore();
				return null;
			});
			assertEquals("Nimbus", javax.swing.UIManager.getLookAndFeel().getName());
			assertEquals(chosen, VCellFonts.getSize());
		} finally {
			// Restores the look and size even when an assertion fails, so other tests start from
			// the same appearance.
			onEdt(() -> {
				javax.swing.UIManager.setLookAndFeel(before);
				VCellFonts.setSize(size);
				return null;
			});
		}
	}

	private void logIn(String button, String user, String password) throws Exception {
		// Queued rather than waited on, because the login pane stays open until answered and would
		// hold up the event-thread task.
		SwingUtilities.invokeLater(() -> manager.logIn(false));
		// The login pane is the showing option pane that holds a user name field.
		JOptionPane dialog = waitForPane(pane -> null != find(pane, JTextComponent.class, "LoginUserName"));
		onEdt(() -> {
			find(dialog, JTextComponent.class, "LoginUserName").setText(user);
			find(dialog, JTextComponent.class, "LoginPassword").setText(password);
			// Setting the pane's value to a button label answers it as if that button were
			// pressed.
			dialog.setValue(button);
			return null;
		});
	}

	private String account() throws Exception {
		return onEdt(() -> find(window, JLabel.class, "WelcomeAccountStatus").getText());
	}

	private void click(String name) throws Exception {
		onEdt(() -> {
			find(window, AbstractButton.class, name).doClick();
			return null;
		});
	}

	private static JOptionPane waitForPane(Predicate<JOptionPane> which) throws Exception {
		// A one-element array lets the lambda hand back the pane it found.
		JOptionPane[] found = new JOptionPane[1];
		waitFor(() -> onEdt(() -> {
			for (Window open : Window.getWindows()) {
				// Only showing windows count, and a null name matches any option pane.
				JOptionPane pane = open.isShowing() ? find(open, JOptionPane.class, null) : null;
				if (null != pane && which.test(pane)) {
					found[0] = pane;
					return true;
				}
			}
			return false;
		}));
		return found[0];
	}

	public static <T extends Component> T find(Component root, Class<T> type, String name) {
		// A null name matches a component of the type whatever its name. The search is depth first
		// and returns the first match, or null.
		if (type.isInstance(root) && (null == name || name.equals(root.getName()))) {
			return type.cast(root);
		}
		if (root instanceof Container container) {
			for (Component child : container.getComponents()) {
				T found = find(child, type, name);
				if (null != found) {
					return found;
				}
			}
		}
		return null;
	}

	public static <T> T onEdt(Callable<T> work) throws Exception {
		Object[] result = new Object[1];
		Exception[] failure = new Exception[1];
		// Exceptions from the work are caught inside the event-thread task and rethrown here on
		// the caller's thread, instead of arriving wrapped by invokeAndWait.
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = work.call();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (null != failure[0]) {
			throw failure[0];
		}
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// 200 tries 50 ms apart give about ten seconds. The condition runs on the calling thread,
		// so callers wrap event-thread reads in onEdt themselves.
		for (int i = 0; i < 200; i++) {
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		// Always fails when reached, reporting the timeout.
		assertFalse(true, "timed out waiting");
	}
}
