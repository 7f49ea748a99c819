package cbit.vcell.mapping;

import cbit.vcell.model.Parameter;
import cbit.vcell.model.RbmKineticLaw.RbmKineticLawParameterType;
import cbit.vcell.parser.Expression;
import cbit.vcell.units.VCUnitDefinition;

/**
 * The parameters of a reaction rule's kinetic law.
 */
public class ParameterContext {
	/** A parameter of the law, with its role in it. */
	public abstract static class LocalParameter extends Parameter {
		private final RbmKineticLawParameterType role;

		protected LocalParameter(String name, RbmKineticLawParameterType role, Expression expression,
				VCUnitDefinition unit) {
			super(name, expression, unit);
			this.role = role;
		}

		public RbmKineticLawParameterType getRole() {
			return role;
		}
	}
}
