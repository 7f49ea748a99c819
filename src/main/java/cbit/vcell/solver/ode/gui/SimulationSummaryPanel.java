/*
 * Lists a chosen simulation's properties as label/value pairs: its name, the name of what it
 * belongs to, and its job count.
 */
package cbit.vcell.solver.ode.gui;

import cbit.vcell.client.desktop.biomodel.ObjectPropertiesPanel;
import cbit.vcell.solver.Simulation;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The properties of a chosen simulation: what it simulates and how many jobs it runs.
 */
@SuppressWarnings("serial")
public class SimulationSummaryPanel extends ObjectPropertiesPanel {
	public SimulationSummaryPanel() {
		setName("SimulationSummaryPanel");
	}

	@Override
	protected Map<String, String> propertiesOf(Object object) {
		// Insertion order is kept, so the pairs come out as Name, Simulates, Jobs; an object that
		// is not a Simulation gives an empty map.
		Map<String, String> properties = new LinkedHashMap<>();
		if (object instanceof Simulation simulation) {
			properties.put("Name", simulation.getName());
			properties.put("Simulates", simulation.getSimulationOwner().getName());
			properties.put("Jobs", String.valueOf(simulation.getJobCount()));
		}
		return properties;
	}
}
