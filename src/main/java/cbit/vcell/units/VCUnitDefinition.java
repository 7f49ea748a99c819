package cbit.vcell.units;

import ucar.units_vcell.Unit;

/**
 * A unit as the model writes it: a product of prefixed units with integer powers, shown plain ({@code uM.s-1}) or in
 * Unicode ({@code µM·s⁻¹}). Made by {@link VCUnitSystem#getInstance(String)}.
 */
public final class VCUnitDefinition {
	private final Unit unit;

	VCUnitDefinition(Unit unit) {
		this.unit = unit;
	}

	public String getSymbol() {
		return unit.getSymbol();
	}

	public String getSymbolUnicode() {
		return unit.getSymbolUnicode();
	}

	/**
	 * What a value in this unit is multiplied by to be in the target unit.
	 *
	 * @throws IllegalArgumentException when the two measure different quantities
	 */
	public double getConversionFactor(VCUnitDefinition target) {
		return unit.scaleTo(target.unit);
	}

	public VCUnitDefinition divideBy(VCUnitDefinition other) {
		return new VCUnitDefinition(unit.divideBy(other.unit));
	}

	/** Equal when made of the same prefixed units with the same powers. */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof VCUnitDefinition other && unit.equals(other.unit);
	}

	@Override
	public int hashCode() {
		return unit.hashCode();
	}

	@Override
	public String toString() {
		return getSymbol();
	}
}
