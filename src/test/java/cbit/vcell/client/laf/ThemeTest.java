/*
 * Checks that VCellFonts and LayoutScaler follow theme and size changes and that the theme lists
 * always include Metal. Tests switch the look and feel, so restore() puts Metal back after each
 * one.
 */
package cbit.vcell.client.laf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Font;
import java.lang.reflect.Method;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;
import javax.swing.table.TableColumn;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ThemeTest {

	@AfterEach
	void restore() throws Exception {
		UIManager.setLookAndFeel(new MetalLookAndFeel());
	}

	@Test
	void aTitleTakesTheNewThemesStyleAfterASwitch() throws Exception {
		VCellFonts.followThemes();
		UIManager.setLookAndFeel(new MetalLookAndFeel());
		JLabel title = new JLabel("Title");
		VCellFonts.setCategory(title, VCellFonts.Category.TITLE);
		assertEquals(Font.BOLD, title.getFont().getStyle());

		// A theme whose titles are plain.
		UIManager.setLookAndFeel(new MetalLookAndFeel() {
			@Override
			public UIDefaults getDefaults() {
				UIDefaults defaults = super.getDefaults();
				// Only h2.font changes, so the switch to plain on refresh shows that the TITLE
				// category takes its style from that key.
				defaults.put("h2.font", new FontUIResource(Font.DIALOG, Font.PLAIN, 16));
				return defaults;
			}
		});
		VCellFonts.refresh(title);
		assertEquals(Font.PLAIN, title.getFont().getStyle());
	}

	@Test
	void aFixedWidthColumnShrinksWithTheFont() {
		float before = VCellFonts.getSize();
		JTable table = new JTable(1, 1);
		TableColumn column = table.getColumnModel().getColumn(0);
		column.setMinWidth(60);
		column.setMaxWidth(60);
		try {
			VCellFonts.setSize(LayoutScaler.DESIGN_SIZE);
			LayoutScaler.scaleComponent(table);
			// At three quarters of the design size, the fixed 60-pixel column becomes 60 × 0.75 =
			// 45 for both its minimum and maximum.
			VCellFonts.setSize(LayoutScaler.DESIGN_SIZE * 0.75f);
			LayoutScaler.scaleComponent(table);
			assertEquals(List.of(45, 45), List.of(column.getMinWidth(), column.getMaxWidth()));
		} finally {
			// Restores the global font size for the tests that follow.
			VCellFonts.setSize(before);
		}
	}

	@Test
	void everyThemeListOffersMetal() throws Exception {
		// The method is private, so it is reached by reflection and called statically with the
		// dark flag.
		Method toTry = VCellLookAndFeel.class.getDeclaredMethod("getLookAndFeelClassNamesToTry", boolean.class);
		toTry.setAccessible(true);
		// With another cross-platform look, Metal is there only if the list names it.
		System.setProperty("swing.crossplatformlaf", NimbusLookAndFeel.class.getName());
		try {
			for (boolean dark : new boolean[] {false, true}) {
				List<?> classNames = (List<?>) toTry.invoke(null, dark);
				assertTrue(classNames.contains(MetalLookAndFeel.class.getName()), classNames.toString());
			}
		} finally {
			// Cleared so the property does not affect later look-and-feel lookups.
			System.clearProperty("swing.crossplatformlaf");
		}
	}
}
