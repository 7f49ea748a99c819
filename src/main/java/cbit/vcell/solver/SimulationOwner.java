package cbit.vcell.solver;

/**
 * What simulations belong to: a BioModel's application or a MathModel.
 */
public interface SimulationOwner {
	String getName();

	Simulation[] getSimulations();
}
