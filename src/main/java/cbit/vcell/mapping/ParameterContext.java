package cbit.vcell.mapping;

import cbit.vcell.model.Parameter;
import cbit.vcell.model.RbmKineticLaw.RbmKineticLawParameterType;
import cbit.vcell.parser.Expression;
import cbit.vcell.parser.NameScope;
import cbit.vcell.units.VCUnitDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameters of a reaction rule's kinetic law, in the rule's scope.
 */
public class ParameterContext {
	/** A parameter of the law, with its role in it. */
	public class LocalParameter extends Parameter {
		private final RbmKineticLawParameterType role;

		private LocalParameter(String name, RbmKineticLawParameterType role, Expression expression,
				VCUnitDefinition unit) {
			super(name, expression, unit);
			this.role = role;
		}

		public RbmKineticLawParameterType getRole() {
			return role;
		}

		@Override
		public NameScope getNameScope() {
			return nameScope;
		}
	}

	private final NameScope nameScope;
	private final List<LocalParameter> localParameters = new ArrayList<>();

	public ParameterContext(NameScope nameScope) {
		this.nameScope = nameScope;
	}

	public LocalParameter addLocalParameter(String name, RbmKineticLawParameterType role, Expression expression,
			VCUnitDefinition unit) {
		LocalParameter parameter = new LocalParameter(name, role, expression, unit);
		localParameters.add(parameter);
		return parameter;
	}

	public LocalParameter[] getLocalParameters() {
		return localParameters.toArray(new LocalParameter[0]);
	}
}
