package cbit.vcell.model;

import cbit.vcell.parser.Expression;
import cbit.vcell.parser.NameScope;
import cbit.vcell.units.VCUnitDefinition;

/**
 * A species in one structure. Its expression is its initial value, in its structure's concentration unit: substance
 * per volume in a compartment, substance per area on a membrane.
 */
public class SpeciesContext extends Parameter implements BioModelEntityObject {
	private final Model model;
	private final Structure structure;

	SpeciesContext(Model model, String name, Structure structure, Expression initialValue) {
		super(name, initialValue, null);
		this.model = model;
		this.structure = structure;
	}

	public Structure getStructure() {
		return structure;
	}

	@Override
	public VCUnitDefinition getUnitDefinition() {
		ModelUnitSystem units = model.getUnitSystem();
		return structure instanceof Membrane ? units.getMembraneSubstanceUnit().divideBy(units.getAreaUnit())
				: units.getVolumeSubstanceUnit().divideBy(units.getVolumeUnit());
	}

	@Override
	public NameScope getNameScope() {
		return model.getNameScope();
	}
}
