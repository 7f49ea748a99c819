package org.calvotec.util.document;

/**
 * What a saved MathModel holds, without opening it: its kind of math, its geometry and its simulations.
 */
public class MathModelChildSummary {
	private final BioModelChildSummary.MathType modelType;
	private final String geometryName;
	private final int geometryDimension;
	private final String[] simulationNames;

	public MathModelChildSummary(BioModelChildSummary.MathType modelType, String geometryName, int geometryDimension,
			String[] simulationNames) {
		this.modelType = modelType;
		this.geometryName = geometryName;
		this.geometryDimension = geometryDimension;
		this.simulationNames = simulationNames;
	}

	public BioModelChildSummary.MathType getModelType() {
		return modelType;
	}

	public String getGeometryName() {
		return geometryName;
	}

	public int getGeometryDimension() {
		return geometryDimension;
	}

	public String[] getSimulationNames() {
		return simulationNames;
	}
}
