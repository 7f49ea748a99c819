/*
 * Checks three Swing pieces. ButtonRowLayout keeps a row at its preferred width on one line.
 * TableColumnsPanel's setLocation moves the panel, and the panel follows the table model's column
 * count. LoadingWheel paints a green pixel at the leading end of its arc.
 */
package org.calvotec.util.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;

class LayoutSlipsTest {

	@Test
	void buttonRowAtItsPreferredWidthKeepsOneLine() {
		// The search group's own width is well under the 220 pixels the layout gives it.
		JPanel row = ButtonRowLayout.withSearch(List.of(new JButton("One"), new JButton("Two")), new JTextField(4));
		// Sizing the row to its preferred size and calling doLayout lays it out without showing a
		// window.
		row.setSize(row.getPreferredSize());
		row.doLayout();
		// A wrap would start a component back at the left edge.
		Component[] components = row.getComponents();
		// Each component must sit strictly right of the one before it.
		for (int i = 1; i < components.length; i++) {
			assertTrue(components[i].getX() > components[i - 1].getX(), "component " + i + " wrapped");
		}
	}

	@Test
	void settingTheLocationOfTheColumnsPanelMovesThePanelNotAColumn() {
		JTable table = new JTable(new DefaultTableModel(new Object[] {"A", "B", "C"}, 1));
		TableColumnsPanel panel = new TableColumnsPanel(table, List.of(0, 1, 2));
		// The shown order stays 0, 1, 2, so setLocation moved the panel rather than taking (0, 1)
		// as moving column 0 to place 1.
		panel.setLocation(0, 1);
		assertEquals(List.of(0, 1, 2), panel.getShownOrder());
		assertEquals(new Point(0, 1), panel.getLocation());
	}

	@Test
	void theColumnsPanelFollowsTheModelsColumnCount() throws Exception {
		DefaultTableModel model = new DefaultTableModel(new Object[] {"A", "B", "C"}, 1);
		JTable table = new JTable(model);
		TableColumnsPanel panel = new TableColumnsPanel(table, List.of(2, 1, 0));
		model.setColumnCount(2);
		// An empty invokeAndWait returns only after tasks already queued on the event thread have
		// run, so any update the panel queued after the model change is done before the check.
		SwingUtilities.invokeAndWait(() -> { });
		// From the order 2, 1, 0, dropping column 2 leaves 1, 0; columns 2 and 3 then come back at
		// the end in model order.
		assertEquals(List.of(1, 0), panel.getShownOrder());
		model.setColumnCount(4);
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(List.of(1, 0, 2, 3), panel.getShownOrder());
		panel.reset();
		assertEquals(List.of(1, 0, 2, 3), panel.getShownOrder());
	}

	@Test
	void theLoadingWheelGlowsAtTheLeadingEndOfItsArc() {
		BufferedImage image = new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB);
		// Unturned, the arc starts at the left of the ring, at (15, 30), and runs down from there.
		new LoadingWheel(60).paintIcon(null, image.getGraphics(), 0, 0);
		// The pixel at (15, 32) is two pixels below the arc's start, on its first stretch; a red
		// value under 40 with a green value over 200 counts as the glow.
		Color leading = new Color(image.getRGB(15, 32));
		assertTrue(leading.getRed() < 40 && leading.getGreen() > 200, leading.toString());
	}
}
