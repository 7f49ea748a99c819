/*
 * Wraps an ACLEditor in a JOptionPane-based dialog whose only two options are the editor's own
 * confirm and cancel buttons. Pressing either button stores that button as the pane's value, which
 * getUserResult returns. Before any press, the value is null.
 */
package cbit.vcell.client;

import cbit.vcell.client.desktop.ACLEditor;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

import org.calvotec.util.gui.DialogUtils;

/**
 * Shows an ACLEditor in a dialog whose confirm/cancel buttons report back as the user's result.
 */
public class AccessPermissionDialogProxy {
	private final JOptionPane mainPane;
	public JDialog dialog;

	public AccessPermissionDialogProxy(String title, ACLEditor aclEditor, Component requester) {
		JButton parentConfirmChangesJButton = aclEditor.regenerateParentConfirmChangesJButton();
		JButton parentCancelChangesJButton = aclEditor.regenerateParentCancelChangesJButton();
		mainPane = new JOptionPane(null, JOptionPane.PLAIN_MESSAGE, JOptionPane.YES_NO_OPTION, null,
				new Object[]{ parentConfirmChangesJButton, parentCancelChangesJButton });
		// The stored value is the button object itself rather than an option index, so the result
		// is compared against the button that was pressed.
		parentConfirmChangesJButton.addActionListener(e -> mainPane.setValue(parentConfirmChangesJButton));
		parentCancelChangesJButton.addActionListener(e -> mainPane.setValue(parentCancelChangesJButton));

		aclEditor.setPreferredSize(new Dimension(350, 350));
		mainPane.setMessage(aclEditor);
		// The value is cleared after the pane is built, so a result that is still null means
		// neither button was pressed.
		mainPane.setValue(null);
		dialog = DialogUtils.createDialog(requester, mainPane, title);
		dialog.setResizable(true);
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
	}

	public Object getUserResult(){
		return mainPane.getValue();
	}

}
