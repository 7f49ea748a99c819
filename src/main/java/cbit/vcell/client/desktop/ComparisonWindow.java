/*
 * Shows the differences between two documents in a top-level window: the TMLPanel fills the
 * centre, a Close button sits below it, and the window has its own Window menu. The description
 * built from the two names serves as both the title and this window's entry in the Window menu.
 */
package cbit.vcell.client.desktop;

import cbit.xml.merge.XmlTreeDiff;
import cbit.xml.merge.gui.TMLPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import org.calvotec.client.logicalwindow.LWTopFrame;

/**
 * A window showing the comparison of two documents in a {@link TMLPanel}.
 */
public class ComparisonWindow extends LWTopFrame {
	private final String description;

	public ComparisonWindow(XmlTreeDiff treeDiff, String oldName, String newName) {
		// This is set before setTitle uses it and never changes for the life of the window.
		description = "Compare " + oldName + " with " + newName;
		setName("ComparisonWindow");
		setTitle(description);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(createWindowMenu(true));
		setJMenuBar(menuBar);

		JButton close = new JButton("Close");
		// Close disposes the window, just as closing it from the title bar does under
		// DISPOSE_ON_CLOSE.
		close.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		buttons.add(close);
		JPanel content = new JPanel(new BorderLayout());
		content.add(new TMLPanel(treeDiff, oldName, newName), BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		// The fixed size is set in the constructor so that show can position the window after it
		// has its dimensions.
		setSize(560, 520);
	}

	/** Shows the comparison in a new window over the requester's. */
	public static void show(Component requester, XmlTreeDiff treeDiff, String oldName, String newName) {
		ComparisonWindow window = new ComparisonWindow(treeDiff, oldName, newName);
		// Centres the window over the requester. A null requester centres it on the screen.
		window.setLocationRelativeTo(requester);
		window.setVisible(true);
	}

	@Override
	public String menuDescription() {
		return description;
	}
}
