package cbit.vcell.model;

import cbit.vcell.parser.NameScope;
import cbit.vcell.units.VCUnitDefinition;

/**
 * A membrane: a surface that species live on and that fluxes cross, with its voltage.
 */
public class Membrane extends Structure {
	/** The voltage across the membrane, named {@code Voltage_<membrane>}, in mV. */
	public class MembraneVoltage extends Parameter {
		private MembraneVoltage() {
			super(null, null, getModel().getUnitSystem().getInstance("mV"));
		}

		@Override
		public String getName() {
			return "Voltage_" + Membrane.this.getName();
		}

		@Override
		public NameScope getNameScope() {
			return getModel().getNameScope();
		}
	}

	private final MembraneVoltage membraneVoltage;

	Membrane(Model model, String name) {
		super(model, name);
		membraneVoltage = new MembraneVoltage();
	}

	/** The voltage; its expression is null when the document gives none. */
	public MembraneVoltage getMembraneVoltage() {
		return membraneVoltage;
	}
}
