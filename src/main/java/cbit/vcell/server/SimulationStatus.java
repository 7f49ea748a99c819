package cbit.vcell.server;

/**
 * The status of a simulation on the simulation server: of each of its jobs.
 */
public class SimulationStatus {
}
