/*
 * Checks that each reserved physical constant in the default unit system has its expected name,
 * value and unit, and that time is in seconds.
 */
package cbit.vcell.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The reserved symbols carry the physical constants' values in their units.
 */
class ReservedSymbolTest {
	@Test
	void constantsHaveTheirValuesAndUnits() throws Exception {
		Model model = new Model(ModelUnitSystem.createDefaultVCModelUnitSystem());
		Object[][] expected = {
				{ Model.ReservedSymbolRole.FARADAY_CONSTANT, "F", 96485.33212, "C.mol-1" },
				{ Model.ReservedSymbolRole.FARADAY_CONSTANT_NMOLE, "F_nmol", 9.648533212e-5, "C.nmol-1" },
				{ Model.ReservedSymbolRole.N_PMOLE, "N_pmol", 6.02214076e11, "molecules.pmol-1" },
				{ Model.ReservedSymbolRole.GAS_CONSTANT, "R", 8314.462618, "mV.C.K-1.mol-1" },
				{ Model.ReservedSymbolRole.KMOLE, "KMOLE", 1 / 602.214076, "uM.um3.molecules-1" } };
		for (Object[] row : expected) {
			Model.ReservedSymbol symbol = model.getReservedSymbolByRole((Model.ReservedSymbolRole) row[0]);
			assertEquals(row[1], symbol.getName());
			// The tolerance is relative, 1e-9 of the value, so a tiny value such as F_nmol near
			// 9.6e-5 and a large one such as N_pmol are held equally tight.
			assertEquals((double) row[2], symbol.getExpression().evaluateConstant(), 1e-9 * (double) row[2]);
			assertEquals(row[3], symbol.getUnitDefinition().getSymbol());
		}
		assertEquals("s", model.getReservedSymbolByRole(Model.ReservedSymbolRole.TIME).getUnitDefinition().getSymbol());
	}
}
