/*
 * Holds one biological model: the physiology given at construction, the applications added to it
 * in order, and a pathway model and relationship model that start empty with each instance.
 * Callers read the applications as an array and add new ones only through addSimulationContext.
 * createBioModelChildSummary walks the applications in that same order to build the parallel
 * arrays that the database lists with the saved model.
 */
package cbit.vcell.biomodel;

import cbit.vcell.mapping.ApplicationMath;
import cbit.vcell.mapping.SimulationContext;
import cbit.vcell.model.Model;
import cbit.vcell.solver.Simulation;

import java.util.ArrayList;
import java.util.List;

import org.calvotec.pathway.PathwayModel;
import org.calvotec.relationship.RelationshipModel;
import org.calvotec.util.document.BioModelChildSummary;
import org.calvotec.util.document.AbstractVCDocument;

/**
 * A biological model: its physiology, its applications and their simulations, and its pathway objects.
 */
public class BioModel extends AbstractVCDocument {
	private final Model model;
	/**
	 * The order of addition is kept; getSimulationContexts and every array in the child summary
	 * follow it.
	 */
	private final List<SimulationContext> simulationContexts = new ArrayList<>();
	private final PathwayModel pathwayModel = new PathwayModel();
	private final RelationshipModel relationshipModel = new RelationshipModel();

	public BioModel(String name, Model model) {
		super(name);
		this.model = model;
	}

	@Override
	public VCDocumentType getDocumentType() {
		return VCDocumentType.BIOMODEL_DOC;
	}

	public Model getModel() {
		return model;
	}

	public SimulationContext[] getSimulationContexts() {
		// toArray builds a new array on each call, so changing it leaves this list alone; with no
		// applications the array has length zero.
		return simulationContexts.toArray(new SimulationContext[0]);
	}

	public void addSimulationContext(SimulationContext simulationContext) {
		simulationContexts.add(simulationContext);
	}

	public PathwayModel getPathwayModel() {
		return pathwayModel;
	}

	public RelationshipModel getRelationshipModel() {
		return relationshipModel;
	}

	/**
	 * The summary the database lists with the saved model: applications, their math, geometries and simulations.
	 * Simulations have no database keys of their own here, so their names stand as their keys.
	 */
	public BioModelChildSummary createBioModelChildSummary() {
		// Every array here is indexed by the application's position. For example, two applications
		// with 3 and 0 simulations give names of length 2, simulationNames[1] of length 0 and
		// three simulation keys.
		int count = simulationContexts.size();
		String[] names = new String[count];
		BioModelChildSummary.MathType[] types = new BioModelChildSummary.MathType[count];
		String[] geometryNames = new String[count];
		int[] dimensions = new int[count];
		String[][] simulationNames = new String[count][];
		// The keys form one flat list, ordered by application and then by simulation, so a
		// simulation name used in two applications appears twice.
		List<String> simulationKeys = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			SimulationContext application = simulationContexts.get(i);
			names[i] = application.getName();
			types[i] = ApplicationMath.mathType(application.getApplicationType());
			geometryNames[i] = application.getGeometry().getName();
			dimensions[i] = application.getGeometry().getDimension();
			Simulation[] simulations = application.getSimulations();
			simulationNames[i] = new String[simulations.length];
			for (int j = 0; j < simulations.length; j++) {
				simulationNames[i][j] = simulations[j].getName();
				simulationKeys.add(simulations[j].getName());
			}
		}
		return new BioModelChildSummary(names, types, geometryNames, dimensions, simulationNames,
				simulationKeys.toArray(new String[0]));
	}
}
