package org.calvotec.client.logicalwindow;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;

import javax.swing.JOptionPane;

/**
 * Joins a {@link JOptionPane} to the dialog showing it, as {@link JOptionPane#createDialog} does
 * for its own dialogs: the dialog closes once the pane's value is set, closing the window sets
 * the value to {@link JOptionPane#CLOSED_OPTION}, and the pane's initial value is selected when
 * the dialog is shown.
 */
public class OptionPaneHandler extends WindowAdapter {

	private final Window dialog;
	private final JOptionPane pane;

	public OptionPaneHandler(Window dialog, JOptionPane pane) {
		this.dialog = dialog;
		this.pane = pane;
		dialog.addWindowListener(this);
		pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, this::valueChanged);
	}

	private void valueChanged(PropertyChangeEvent event) {
		// Clearing the value, or resetting it to uninitialized, leaves the dialog open.
		Object value = event.getNewValue();
		if (value != null && value != JOptionPane.UNINITIALIZED_VALUE && dialog.isVisible()) {
			dialog.dispose();
		}
	}

	@Override
	public void windowOpened(WindowEvent e) {
		pane.selectInitialValue();
	}

	@Override
	public void windowClosing(WindowEvent e) {
		pane.setValue(JOptionPane.CLOSED_OPTION);
	}
}
