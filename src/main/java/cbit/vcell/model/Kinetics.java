package cbit.vcell.model;

import cbit.vcell.parser.Expression;
import cbit.vcell.parser.NameScope;
import cbit.vcell.units.VCUnitDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * A reaction's kinetic law: its rate and the parameters the rate is written in, each with the expression the document
 * gives it.
 */
public class Kinetics {
	/** The role of a parameter the user added to the law. */
	public static final int ROLE_UserDefined = 0;
	/** The role of the reaction's rate (or a flux's rate across its membrane). */
	public static final int ROLE_ReactionRate = 1;

	/** A parameter of the kinetic law, in the reaction's scope. */
	public class KineticsParameter extends Parameter {
		private final int role;

		private KineticsParameter(String name, int role, Expression expression, VCUnitDefinition unit) {
			super(name, expression, unit);
			this.role = role;
		}

		/** {@link #ROLE_UserDefined} or {@link #ROLE_ReactionRate}. */
		public int getRole() {
			return role;
		}

		@Override
		public NameScope getNameScope() {
			return reactionStep;
		}
	}

	private final ReactionStep reactionStep;
	private final List<KineticsParameter> kineticsParameters = new ArrayList<>();

	Kinetics(ReactionStep reactionStep) {
		this.reactionStep = reactionStep;
	}

	public KineticsParameter addKineticsParameter(String name, int role, Expression expression,
			VCUnitDefinition unit) {
		KineticsParameter parameter = new KineticsParameter(name, role, expression, unit);
		kineticsParameters.add(parameter);
		return parameter;
	}

	public KineticsParameter[] getKineticsParameters() {
		return kineticsParameters.toArray(new KineticsParameter[0]);
	}
}
