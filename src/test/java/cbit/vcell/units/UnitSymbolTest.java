package cbit.vcell.units;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cbit.vcell.model.ModelUnitSystem;

import org.junit.jupiter.api.Test;

import ucar.units_vcell.TokenMgrError;

/**
 * Unit symbols read as products of prefixed units with integer powers, shown plain and in Unicode; unreadable ones are
 * refused.
 */
class UnitSymbolTest {
	private final VCUnitSystem reader = new VCUnitSystem() { };

	@Test
	void readsProductsOfPrefixedUnitsWithPowers() {
		assertEquals("\u00b5m\u00b2", reader.getInstance("um2").getSymbolUnicode());
		assertEquals("\u00b5M\u00b7s\u207b\u00b9", reader.getInstance("uM.s-1").getSymbolUnicode());
		assertEquals("molecules.um-2", reader.getInstance("molecules.\u00b5m-2").getSymbol());
		assertEquals("mol", reader.getInstance("mol").getSymbol());
		assertEquals("uM", reader.getInstance("uM.um3").divideBy(reader.getInstance("um3")).getSymbol());
		assertEquals(reader.getInstance("s-1.uM"), reader.getInstance("uM.s-1"));
		assertTrue(ModelUnitSystem.createDefaultVCModelUnitSystem().compareEqual(ModelUnitSystem
				.createVCModelUnitSystem("um3.uM", "molecules", "molecules", "um3", "um2", "um", "s")));
		assertFalse(ModelUnitSystem.createDefaultVCModelUnitSystem().compareEqual(ModelUnitSystem
				.createVCModelUnitSystem("uM.um3", "molecules", "molecules", "um3", "um2", "um", "ms")));
	}

	@Test
	void refusesUnreadableSymbols() {
		for (String symbol : new String[] { "furlong", "uM.s-x", "uM..s", "um^2", "", "qs" }) {
			assertThrows(TokenMgrError.class, () -> reader.getInstance(symbol), symbol);
		}
		assertThrows(TokenMgrError.class, () -> ModelUnitSystem.createVCModelUnitSystem("uM.um3", "molecules",
				"molecules", "um3", "um2", "um", "fortnight"));
	}
}
