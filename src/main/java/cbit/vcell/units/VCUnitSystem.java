package cbit.vcell.units;

import ucar.units_vcell.TokenMgrError;
import ucar.units_vcell.Unit;

/**
 * Reads unit symbols into {@link VCUnitDefinition}s.
 */
public abstract class VCUnitSystem {
	/**
	 * The unit a symbol such as {@code um2} or {@code uM.s-1} stands for.
	 *
	 * @throws TokenMgrError when the symbol cannot be read
	 */
	public VCUnitDefinition getInstance(String symbol) {
		return new VCUnitDefinition(Unit.parse(symbol));
	}
}
