package org.calvotec.util.gui;

import cbit.vcell.client.laf.VCellColors;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A table cell renderer that stripes every other row and shows the text of cells the user
 * cannot edit in the uneditable colour.
 */
public class DefaultScrollTableCellRenderer extends DefaultTableCellRenderer {

	private boolean uneditableForeground = true;

	/** The colour of the striped rows over the given background: a shade darker, or lighter on a dark theme. */
	public static Color getEveryOtherRowColor(Color background) {
		return VCellColors.isDark(background)
				? VCellColors.blend(background, Color.white, 0.06f)
				: VCellColors.blend(background, Color.black, 0.04f);
	}

	/** Shows uneditable cells in the table's own foreground. */
	public void disableUneditableForeground() {
		uneditableForeground = false;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if (!isSelected) {
			setBackground(row % 2 == 1 ? getEveryOtherRowColor(table.getBackground()) : table.getBackground());
			setForeground(uneditableForeground && !table.isCellEditable(row, column)
					? VCellColors.getUneditableForeground() : table.getForeground());
		}
		return this;
	}
}
