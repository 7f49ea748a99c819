package cbit.vcell.model;

/**
 * A flux across a membrane: its reactants are on one side and its products on the other.
 */
public class FluxReaction extends ReactionStep {
	FluxReaction(String name, Membrane membrane) {
		super(name, membrane);
	}
}
