package org.calvotec.util.document;

/**
 * What a saved BioModel holds, without opening it: its applications with their kind of math, geometry and
 * simulations. The arrays are indexed by application.
 */
public class BioModelChildSummary {
	public enum MathType {
		Deterministic, Stochastic, RuleBased, SpringSaLaD
	}

	private final String[] simulationContextNames;
	private final MathType[] appTypes;
	private final String[] geometryNames;
	private final int[] geometryDimensions;
	private final String[][] simulationNames;
	private final String[] simKeys;

	public BioModelChildSummary(String[] simulationContextNames, MathType[] appTypes, String[] geometryNames,
			int[] geometryDimensions, String[][] simulationNames, String[] simKeys) {
		this.simulationContextNames = simulationContextNames;
		this.appTypes = appTypes;
		this.geometryNames = geometryNames;
		this.geometryDimensions = geometryDimensions;
		this.simulationNames = simulationNames;
		this.simKeys = simKeys;
	}

	public String[] getSimulationContextNames() {
		return simulationContextNames;
	}

	public MathType[] getAppTypes() {
		return appTypes;
	}

	public String[] getGeometryNames() {
		return geometryNames;
	}

	public int[] getGeometryDimensions() {
		return geometryDimensions;
	}

	public String[] getSimKeys() {
		return simKeys;
	}

	/** The names of the simulations of the named application, or null when there is no such application. */
	public String[] getSimulationNames(String simulationContextName) {
		for (int i = 0; i < simulationContextNames.length; i++) {
			if (simulationContextNames[i].equals(simulationContextName)) {
				return simulationNames[i];
			}
		}
		return null;
	}
}
