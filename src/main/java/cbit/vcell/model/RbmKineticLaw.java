package cbit.vcell.model;

/**
 * The kinetic law of a reaction rule; only the roles of its parameters are used here.
 */
public final class RbmKineticLaw {
	private RbmKineticLaw() {
	}

	/** What a rule's kinetic parameter is: a mass-action rate, or one the user added. */
	public enum RbmKineticLawParameterType {
		MassActionForwardRate, MassActionReverseRate, UserDefined
	}
}
