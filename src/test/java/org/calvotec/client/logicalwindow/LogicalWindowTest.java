/*
 * Swing tests for the dialog that DialogUtils.createDialog builds around a JOptionPane, and for
 * the window menu that LWTopFrame builds. Swing calls run on the event thread through
 * invokeAndWait. The exception is showing the modal dialog, which goes through invokeLater so the
 * test thread keeps running and can poll for it.
 */
package org.calvotec.client.logicalwindow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.calvotec.util.gui.DialogUtils;
import org.junit.jupiter.api.Test;

class LogicalWindowTest {

	/**
	 * Gives each top-level window a fixed text through menuDescription, which the window menu
	 * shows as the item label.
	 */
	private static final class Frame extends LWTopFrame {
		private final String description;

		Frame(String description) {
			this.description = description;
		}

		@Override
		public String menuDescription() {
			return description;
		}
	}

	@Test
	void optionPaneDialogClosesOnAValueAndGivesClosedOptionWhenClosed() throws Exception {
		JOptionPane answered = new JOptionPane("Go on?", JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION);
		JDialog dialog = show(answered);
		// Setting a value on the pane must close the dialog and dispose it, so isDisplayable turns
		// false.
		SwingUtilities.invokeAndWait(() -> answered.setValue(JOptionPane.YES_OPTION));
		assertFalse(dialog.isDisplayable());

		JOptionPane closed = new JOptionPane("Go on?", JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION);
		JDialog closing = show(closed);
		// Closing the window instead must leave CLOSED_OPTION as the pane's value.
		SwingUtilities.invokeAndWait(() -> closing.dispatchEvent(new WindowEvent(closing, WindowEvent.WINDOW_CLOSING)));
		assertEquals(JOptionPane.CLOSED_OPTION, closed.getValue());
		assertFalse(closing.isDisplayable());
	}

	private static JDialog show(JOptionPane pane) throws Exception {
		JDialog[] dialog = new JDialog[1];
		SwingUtilities.invokeAndWait(() -> dialog[0] = DialogUtils.createDialog(null, pane, "Question"));
		// Modal, so shown later and left to block the event thread's nested loop.
		SwingUtilities.invokeLater(() -> dialog[0].setVisible(true));
		// Polls at most 100 times 50 ms, five seconds, before failing on a dialog that never
		// appeared.
		for (int i = 0; i < 100 && !dialog[0].isShowing(); i++) {
			Thread.sleep(50);
		}
		assertTrue(dialog[0].isShowing());
		return dialog[0];
	}

	@Test
	void windowMenuListsTheLiveWindows() throws Exception {
		Frame[] frames = new Frame[3];
		SwingUtilities.invokeAndWait(() -> {
			frames[0] = new Frame("First");
			frames[1] = new Frame("Second");
			// The third frame is never made visible, and the menu must leave it out.
			frames[2] = new Frame("Never shown");
			frames[0].setVisible(true);
			frames[1].setVisible(true);
		});
		try {
			JMenu menu = LWTopFrame.createWindowMenu(true, new JMenuItem("Appearance"));
			assertEquals(List.of("First", "Second", "-", "Appearance"), open(menu));
			// Disposing a frame must drop it the next time the menu opens.
			SwingUtilities.invokeAndWait(frames[0]::dispose);
			assertEquals(List.of("Second", "-", "Appearance"), open(menu));
		} finally {
			SwingUtilities.invokeAndWait(() -> {
				for (Frame frame : frames) {
					frame.dispose();
				}
			});
		}
	}

	/** The menu's entries as it opens, "-" for a separator, leaving out other tests' windows. */
	private static List<String> open(JMenu menu) throws Exception {
		List<String> texts = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			// Turning selection off and then on opens the menu afresh, so the entries read reflect
			// the windows alive now.
			menu.setSelected(false);
			menu.setSelected(true);
			for (int i = 0; i < menu.getItemCount(); i++) {
				JMenuItem item = menu.getItem(i);
				// JMenu.getItem returns null for a separator, which is recorded as -.
				String text = item == null ? "-" : item.getText();
				if (List.of("First", "Second", "Never shown", "Appearance", "-").contains(text)) {
					texts.add(text);
				}
			}
		});
		return texts;
	}
}
