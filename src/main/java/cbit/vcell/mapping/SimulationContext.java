package cbit.vcell.mapping;

import cbit.vcell.geometry.Geometry;
import cbit.vcell.model.Parameter;
import cbit.vcell.parser.Expression;
import cbit.vcell.parser.NameScope;
import cbit.vcell.solver.Simulation;
import cbit.vcell.solver.SimulationOwner;
import cbit.vcell.units.VCUnitDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * An application of a BioModel's physiology: the kind of math it is solved with, its geometry, its own parameters and
 * its simulations.
 */
public class SimulationContext implements NameScope, SimulationOwner {
	/** The kind of math an application is solved with. */
	public enum Application {
		NETWORK_DETERMINISTIC, NETWORK_STOCHASTIC, RULE_BASED_STOCHASTIC, SPRINGSALAD
	}

	/** A parameter the user declared in the application. */
	public class SimulationContextParameter extends Parameter {
		private SimulationContextParameter(String name, Expression expression, VCUnitDefinition unit) {
			super(name, expression, unit);
		}

		@Override
		public NameScope getNameScope() {
			return SimulationContext.this;
		}
	}

	private final String name;
	private final Application applicationType;
	private final Geometry geometry;
	private final List<SimulationContextParameter> parameters = new ArrayList<>();
	private final List<Simulation> simulations = new ArrayList<>();

	public SimulationContext(String name, Application applicationType, Geometry geometry) {
		this.name = name;
		this.applicationType = applicationType;
		this.geometry = geometry;
	}

	@Override
	public String getName() {
		return name;
	}

	public Application getApplicationType() {
		return applicationType;
	}

	/** The geometry; dimension 0 for a compartmental application. */
	public Geometry getGeometry() {
		return geometry;
	}

	public SimulationContextParameter addSimulationContextParameter(String name, Expression expression,
			VCUnitDefinition unit) {
		SimulationContextParameter parameter = new SimulationContextParameter(name, expression, unit);
		parameters.add(parameter);
		return parameter;
	}

	public SimulationContextParameter[] getSimulationContextParameters() {
		return parameters.toArray(new SimulationContextParameter[0]);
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

	@Override
	public String toString() {
		return name;
	}
}
