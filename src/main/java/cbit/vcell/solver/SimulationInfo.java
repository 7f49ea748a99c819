package cbit.vcell.solver;

import org.calvotec.util.document.KeyValue;

/**
 * The simulation server's record of one submission of a simulation: the key the server gave it, the simulation's
 * name and the name of what it belongs to (an application or a MathModel).
 */
public class SimulationInfo {
	private final KeyValue simulationKey;
	private final String name;
	private final String ownerName;

	public SimulationInfo(KeyValue simulationKey, String name, String ownerName) {
		this.simulationKey = simulationKey;
		this.name = name;
		this.ownerName = ownerName;
	}

	public KeyValue getSimulationKey() {
		return simulationKey;
	}

	public String getName() {
		return name;
	}

	public String getOwnerName() {
		return ownerName;
	}
}
