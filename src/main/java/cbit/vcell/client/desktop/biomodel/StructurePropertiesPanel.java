/*
 * Turns a selected Structure into rows for ObjectPropertiesPanel: its name, whether it is a
 * membrane or a compartment, and its size. Any other object, or null, gives no rows.
 */
package cbit.vcell.client.desktop.biomodel;

import cbit.vcell.model.Membrane;
import cbit.vcell.model.Structure;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The properties of a chosen structure: its kind, size and, for a membrane, its voltage.
 */
@SuppressWarnings("serial")
public class StructurePropertiesPanel extends ObjectPropertiesPanel {
	public StructurePropertiesPanel() {
		setName("StructurePropertiesPanel");
	}

	@Override
	protected Map<String, String> propertiesOf(Object object) {
		Map<String, String> properties = new LinkedHashMap<>();
		if (object instanceof Structure structure) {
			properties.put("Name", structure.getName());
			properties.put("Kind", structure instanceof Membrane ? "Membrane" : "Compartment");
			Structure.StructureSize size = structure.getStructureSize();
			// Shown as "size name = expression unit", with "not set" in place of a missing
			// expression.
			properties.put("Size", size.getName() + " = " + (size.getExpression() == null ? "not set" : size.getExpression().infix())
					+ " " + size.getUnitDefinition().getSymbolUnicode());
			// Only membranes get this row, and it comes last because the LinkedHashMap keeps
			// insertion order.
			if (structure instanceof Membrane membrane) {
				properties.put("Voltage", membrane.getMembraneVoltage().getName());
			}
		}
		return properties;
	}
}
