/*
 * Turns an application (a simulation context) into ordered name and value rows: its name, its
 * application type as a math label, its geometry's name with its dimension, and how many
 * simulations it holds.
 */
package cbit.vcell.client.desktop.biomodel;

import cbit.vcell.mapping.SimulationContext;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The properties of a chosen application: the math it is solved with, its geometry and how many simulations it has.
 */
@SuppressWarnings("serial")
public class ApplicationPropertiesPanel extends ObjectPropertiesPanel {
	public ApplicationPropertiesPanel() {
		setName("ApplicationPropertiesPanel");
	}

	@Override
	protected Map<String, String> propertiesOf(Object object) {
		Map<String, String> properties = new LinkedHashMap<>();
		// Any other object gets an empty map, which the editor takes to mean this panel does not
		// show it.
		if (object instanceof SimulationContext application) {
			properties.put("Name", application.getName());
			properties.put("Math", switch (application.getApplicationType()) {
				case NETWORK_DETERMINISTIC -> "Deterministic";
				case NETWORK_STOCHASTIC -> "Stochastic";
				case RULE_BASED_STOCHASTIC -> "Rule-based";
				case SPRINGSALAD -> "SpringSaLaD";
			});
			// Dimension 0 reads as compartmental and any other as the number with D, so a geometry
			// named cell of dimension 3 gives "cell (3D)".
			properties.put("Geometry", application.getGeometry().getName() + " ("
					+ (application.getGeometry().getDimension() == 0 ? "compartmental" : application.getGeometry().getDimension() + "D") + ")");
			properties.put("Simulations", String.valueOf(application.getSimulations().length));
		}
		return properties;
	}
}
