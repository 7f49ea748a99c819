package org.calvotec.util.gui;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Window;
import java.net.URI;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.calvotec.client.logicalwindow.LWContainerHandle;
import org.calvotec.client.logicalwindow.LWOptionPaneDialog;

/**
 * The client's common dialogs, and the hand-off of links to the system's browser and mail
 * client. Every dialog is shown on the event thread, whichever thread asks for it.
 */
public final class DialogUtils {

	private static final Logger lg = LogManager.getLogger(DialogUtils.class);

	/**
	 * A way out offered beside an error: the explanation is shown with the error, and the button
	 * runs the action.
	 */
	public record ErrorAction(String explanation, String buttonLabel, Runnable action) {
	}

	private DialogUtils() {
	}

	/** Shows the message as an error; the error itself is logged. */
	public static void showErrorDialog(Component requester, String message, Throwable error) {
		lg.error(message, error);
		onEventThread(() -> JOptionPane.showMessageDialog(requester, message, "Error", JOptionPane.ERROR_MESSAGE));
	}

	public static void showWarningDialog(Component requester, String message) {
		onEventThread(() -> JOptionPane.showMessageDialog(requester, message, "Warning", JOptionPane.WARNING_MESSAGE));
	}

	/**
	 * Shows the component in a dialog with OK and Cancel.
	 *
	 * @return {@link JOptionPane#OK_OPTION}, {@link JOptionPane#CANCEL_OPTION} or
	 *         {@link JOptionPane#CLOSED_OPTION}
	 */
	public static int showComponentOKCancelDialog(Component requester, Component content, String title) {
		return JOptionPane.showConfirmDialog(requester, content, title, JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE);
	}

	/**
	 * A modal dialog over the requester's window showing the pane, which closes once the pane's
	 * value is set; closing it sets the value to {@link JOptionPane#CLOSED_OPTION}.
	 */
	public static JDialog createDialog(Component requester, JOptionPane pane, String title) {
		Window owner = windowOf(requester);
		LWContainerHandle parent = owner instanceof LWContainerHandle handle ? handle : () -> owner;
		JDialog dialog = new LWOptionPaneDialog(parent, title, pane) {
		};
		dialog.setLocationRelativeTo(requester);
		return dialog;
	}

	/** Shows the modal dialog in front of every other window and returns once it is closed. */
	public static void showModalJDialogOnTop(JDialog dialog, Component requester) {
		if (!dialog.isModal()) {
			dialog.setModalityType(JDialog.ModalityType.APPLICATION_MODAL);
		}
		if (requester != null && windowOf(requester) != null && windowOf(requester).isAlwaysOnTop()) {
			dialog.setAlwaysOnTop(true);
		}
		SwingUtilities.invokeLater(dialog::toFront);
		dialog.setVisible(true);
	}

	/**
	 * Opens the link in the system's browser, or a mailto link in its mail client; where that
	 * fails, the failure message is shown as a warning.
	 */
	public static void browserLauncher(Component requester, String url, String failureMessage) {
		try {
			URI uri = new URI(url);
			Desktop desktop = Desktop.getDesktop();
			if ("mailto".equalsIgnoreCase(uri.getScheme())) {
				desktop.mail(uri);
			} else {
				desktop.browse(uri);
			}
		} catch (Exception e) {
			lg.warn("Could not open {}", url, e);
			showWarningDialog(requester, failureMessage);
		}
	}

	private static Window windowOf(Component component) {
		return component == null ? null
				: component instanceof Window window ? window : SwingUtilities.getWindowAncestor(component);
	}

	private static void onEventThread(Runnable action) {
		if (SwingUtilities.isEventDispatchThread()) {
			action.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(action);
		} catch (Exception e) {
			lg.error("Could not show a dialog", e);
		}
	}
}
