/*
 * Builds a dialog whose content pane holds a menu bar above the given option pane, then packs the
 * dialog and passes it with the pane to an OptionPaneHandler.
 */
package org.calvotec.client.logicalwindow;

import cbit.vcell.client.laf.NestedMenuBar;

import java.awt.BorderLayout;
import java.awt.ComponentOrientation;
import java.util.Objects;

import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.calvotec.documentation.HelpButton;
import org.calvotec.documentation.HelpContext;

/**
 * A dialog containing the given {@link JOptionPane} plus the usual window menu.
 */
public abstract class LWOptionPaneDialog extends LWDialog {

	public LWOptionPaneDialog(LWContainerHandle parent, String title, JOptionPane optionPane) {
		super(parent, title);

		// A null option pane fails here with a NullPointerException before any component is built.
		Objects.requireNonNull(optionPane);
		JPanel contentPane = new JPanel(new BorderLayout());

		JMenuBar mb = new NestedMenuBar();
		// A JMenuBar lays out along the line axis, so right-to-left places items from the right
		// edge, with the help button, added first, outermost.
		mb.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
		HelpButton help = HelpContext.windowHelpButton(optionPane);
		// The help button appears only when HelpContext returns one for this option pane.
		if (help != null) {
			mb.add(help);
		}
		mb.add(LWTopFrame.createWindowMenu(false));
		contentPane.add(mb, BorderLayout.NORTH);

		contentPane.add(optionPane, BorderLayout.CENTER);
		setContentPane(contentPane);

		// The dialog is sized to the menu bar and option pane before the handler is attached.
		pack();
		new OptionPaneHandler(this, optionPane);
	}
}
