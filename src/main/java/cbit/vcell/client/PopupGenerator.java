package cbit.vcell.client;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.calvotec.util.gui.DialogUtils;

/**
 * The client's error popups that offer ways out beside the error.
 */
public final class PopupGenerator {
	private static final Logger lg = LogManager.getLogger(PopupGenerator.class);

	/** The button that dismisses the error. */
	private static final String OK = "OK";

	private PopupGenerator() {
	}

	/**
	 * Shows the error over the requester's window, modal, with each action's explanation under the message and one
	 * button per action beside OK; the chosen action runs once the dialog is closed. Call on the event thread.
	 */
	public static void showErrorDialog(TopLevelWindowManager requester, String message, Throwable error,
			DialogUtils.ErrorAction... actions) {
		lg.error(message, error);
		List<Object> lines = new ArrayList<>();
		lines.add(message);
		List<String> buttons = new ArrayList<>();
		for (DialogUtils.ErrorAction action : actions) {
			lines.add(" ");
			lines.add(action.explanation());
			buttons.add(action.buttonLabel());
		}
		buttons.add(OK);
		JOptionPane pane = new JOptionPane(lines.toArray(), JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION,
				null, buttons.toArray(), buttons.get(0));
		Component parent = requester == null ? null : requester.getComponent();
		JDialog dialog = DialogUtils.createDialog(parent, pane, "Error");
		dialog.setName("ErrorDialog");
		DialogUtils.showModalJDialogOnTop(dialog, parent);
		for (DialogUtils.ErrorAction action : actions) {
			if (action.buttonLabel().equals(pane.getValue())) {
				action.action().run();
			}
		}
	}
}
