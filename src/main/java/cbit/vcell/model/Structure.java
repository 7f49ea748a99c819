package cbit.vcell.model;

import cbit.vcell.parser.NameScope;
import cbit.vcell.units.VCUnitDefinition;

/**
 * A place in the model where species live: a compartment ({@link Feature}) or a {@link Membrane}, with its size.
 */
public abstract class Structure {
	/** The structure's size, named {@code <structure>_size}: a volume for a compartment, an area for a membrane. */
	public class StructureSize extends Parameter {
		private StructureSize() {
			super(null, null, null);
		}

		@Override
		public String getName() {
			return Structure.this.getName() + "_size";
		}

		@Override
		public VCUnitDefinition getUnitDefinition() {
			return Structure.this instanceof Membrane ? model.getUnitSystem().getAreaUnit()
					: model.getUnitSystem().getVolumeUnit();
		}

		@Override
		public NameScope getNameScope() {
			return model.getNameScope();
		}
	}

	private final Model model;
	private final String name;
	private final StructureSize structureSize = new StructureSize();

	Structure(Model model, String name) {
		this.model = model;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** The size; its expression is null when the document gives none. */
	public StructureSize getStructureSize() {
		return structureSize;
	}

	Model getModel() {
		return model;
	}

	@Override
	public String toString() {
		return name;
	}
}
