package cbit.vcell.biomodel;

import cbit.vcell.model.ModelUnitSystem;

/**
 * Unit systems for moving a BioModel to and from other conventions.
 */
public final class ModelUnitConverter {
	private ModelUnitConverter() {
	}

	/**
	 * The unit system SBML models can be written in: SBML has one substance unit, so species in volumes, on membranes
	 * and in lumped reactions all count in micromoles; volumes are in litres.
	 */
	public static ModelUnitSystem createSbmlModelUnitSystem() {
		return ModelUnitSystem.createVCModelUnitSystem("umol", "umol", "umol", "l", "dm2", "dm", "s");
	}
}
