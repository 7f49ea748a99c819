package cbit.vcell.mathmodel;

import cbit.vcell.geometry.Geometry;
import cbit.vcell.solver.Simulation;
import cbit.vcell.solver.SimulationOwner;

import java.util.ArrayList;
import java.util.List;

import org.calvotec.util.document.BioModelChildSummary;
import org.calvotec.util.document.MathModelChildSummary;
import org.calvotec.util.document.AbstractVCDocument;

/**
 * A mathematical model: a math description on a geometry, with its simulations. The math description is kept as the
 * text the user writes.
 */
public class MathModel extends AbstractVCDocument implements SimulationOwner {
	private final Geometry geometry;
	private final String mathDescription;
	private BioModelChildSummary.MathType mathType = BioModelChildSummary.MathType.Deterministic;
	private final List<Simulation> simulations = new ArrayList<>();

	public MathModel(String name, Geometry geometry, String mathDescription) {
		super(name);
		this.geometry = geometry;
		this.mathDescription = mathDescription;
	}

	@Override
	public VCDocumentType getDocumentType() {
		return VCDocumentType.MATHMODEL_DOC;
	}

	public Geometry getGeometry() {
		return geometry;
	}

	public String getMathDescription() {
		return mathDescription;
	}

	/** The kind of math: deterministic unless set otherwise. */
	public BioModelChildSummary.MathType getMathType() {
		return mathType;
	}

	public void setMathType(BioModelChildSummary.MathType mathType) {
		this.mathType = mathType;
	}

	public Simulation addSimulation(String name, int jobCount) {
		Simulation simulation = new Simulation(this, name, jobCount);
		simulations.add(simulation);
		return simulation;
	}

	@Override
	public Simulation[] getSimulations() {
		return simulations.toArray(new Simulation[0]);
	}

	/** The summary the database lists with the saved model: its math type, geometry and simulations. */
	public MathModelChildSummary createMathModelChildSummary() {
		String[] simulationNames = new String[simulations.size()];
		for (int i = 0; i < simulationNames.length; i++) {
			simulationNames[i] = simulations.get(i).getName();
		}
		return new MathModelChildSummary(mathType, geometry.getName(), geometry.getDimension(), simulationNames);
	}
}
