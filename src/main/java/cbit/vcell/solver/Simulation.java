package cbit.vcell.solver;

/**
 * A simulation of an application or a MathModel, run as one or more jobs (one per parameter set scanned).
 */
public class Simulation {
	private final SimulationOwner simulationOwner;
	private final String name;
	private final int jobCount;

	public Simulation(SimulationOwner simulationOwner, String name, int jobCount) {
		this.simulationOwner = simulationOwner;
		this.name = name;
		this.jobCount = jobCount;
	}

	public String getName() {
		return name;
	}

	public SimulationOwner getSimulationOwner() {
		return simulationOwner;
	}

	public int getJobCount() {
		return jobCount;
	}

	@Override
	public String toString() {
		return name;
	}
}
