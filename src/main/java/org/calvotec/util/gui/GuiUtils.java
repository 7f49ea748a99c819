package org.calvotec.util.gui;

import cbit.vcell.client.laf.VCellFonts;

import java.awt.Font;

import javax.swing.JLabel;

/**
 * Small builders of the client's common components.
 */
public final class GuiUtils {

	private GuiUtils() {
	}

	/** A label in bold, kept bold across theme and font changes. */
	public static JLabel createBoldJLabel(String text) {
		JLabel label = new JLabel(text);
		VCellFonts.setStyle(label, Font.BOLD);
		return label;
	}
}
