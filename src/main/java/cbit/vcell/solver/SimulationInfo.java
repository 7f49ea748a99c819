package cbit.vcell.solver;

/**
 * The database record of a saved simulation.
 */
public class SimulationInfo {
}
