package cbit.vcell.model;

import cbit.vcell.units.VCUnitDefinition;
import cbit.vcell.units.VCUnitSystem;

/**
 * The seven units a model is written in: species substance in volumes, on membranes and in lumped reactions, then
 * volume, area, length and time.
 */
public final class ModelUnitSystem extends VCUnitSystem {
	private final VCUnitDefinition volumeSubstanceUnit;
	private final VCUnitDefinition membraneSubstanceUnit;
	private final VCUnitDefinition lumpedReactionSubstanceUnit;
	private final VCUnitDefinition volumeUnit;
	private final VCUnitDefinition areaUnit;
	private final VCUnitDefinition lengthUnit;
	private final VCUnitDefinition timeUnit;

	private ModelUnitSystem(String volumeSubstance, String membraneSubstance, String lumpedReactionSubstance,
			String volume, String area, String length, String time) {
		volumeSubstanceUnit = getInstance(volumeSubstance);
		membraneSubstanceUnit = getInstance(membraneSubstance);
		lumpedReactionSubstanceUnit = getInstance(lumpedReactionSubstance);
		volumeUnit = getInstance(volume);
		areaUnit = getInstance(area);
		lengthUnit = getInstance(length);
		timeUnit = getInstance(time);
	}

	/**
	 * The unit system the symbols name.
	 *
	 * @throws ucar.units_vcell.TokenMgrError when a symbol cannot be read
	 */
	public static ModelUnitSystem createVCModelUnitSystem(String volumeSubstanceSymbol, String membraneSubstanceSymbol,
			String lumpedReactionSubstanceSymbol, String volumeSymbol, String areaSymbol, String lengthSymbol,
			String timeSymbol) {
		return new ModelUnitSystem(volumeSubstanceSymbol, membraneSubstanceSymbol, lumpedReactionSubstanceSymbol,
				volumeSymbol, areaSymbol, lengthSymbol, timeSymbol);
	}

	/** Concentrations in µM, membrane densities in molecules per µm², lengths in µm and times in seconds. */
	public static ModelUnitSystem createDefaultVCModelUnitSystem() {
		return new ModelUnitSystem("uM.um3", "molecules", "molecules", "um3", "um2", "um", "s");
	}

	public VCUnitDefinition getVolumeSubstanceUnit() {
		return volumeSubstanceUnit;
	}

	public VCUnitDefinition getMembraneSubstanceUnit() {
		return membraneSubstanceUnit;
	}

	public VCUnitDefinition getLumpedReactionSubstanceUnit() {
		return lumpedReactionSubstanceUnit;
	}

	public VCUnitDefinition getVolumeUnit() {
		return volumeUnit;
	}

	public VCUnitDefinition getAreaUnit() {
		return areaUnit;
	}

	public VCUnitDefinition getLengthUnit() {
		return lengthUnit;
	}

	public VCUnitDefinition getTimeUnit() {
		return timeUnit;
	}

	/** Whether the seven units are the same. */
	public boolean compareEqual(ModelUnitSystem other) {
		return volumeSubstanceUnit.equals(other.volumeSubstanceUnit)
				&& membraneSubstanceUnit.equals(other.membraneSubstanceUnit)
				&& lumpedReactionSubstanceUnit.equals(other.lumpedReactionSubstanceUnit)
				&& volumeUnit.equals(other.volumeUnit) && areaUnit.equals(other.areaUnit)
				&& lengthUnit.equals(other.lengthUnit) && timeUnit.equals(other.timeUnit);
	}
}
