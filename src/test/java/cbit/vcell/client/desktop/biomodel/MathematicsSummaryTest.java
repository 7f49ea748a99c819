/*
 * Checks that formatValue writes a point decimal and a superscript power of ten even when the
 * default locale uses a decimal comma.
 */
package cbit.vcell.client.desktop.biomodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.Test;

/**
 * The mathematics summary's values and counts.
 */
class MathematicsSummaryTest {
	@Test
	void valuesFormatTheSameUnderACommaDecimalLocale() {
		Locale before = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals("9.648533212 \u00d7 10\u207b\u2075", MathematicsSummary.formatValue(9.648533212e-5));
			assertEquals("6.02214076 \u00d7 10\u00b9\u00b9", MathematicsSummary.formatValue(6.02214076e11));
		} finally {
			// Restores the locale so later tests format as before.
			Locale.setDefault(before);
		}
	}
}
