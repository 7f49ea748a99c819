/*
 * Turns a selected SpeciesContext into rows for ObjectPropertiesPanel; any other object, or null,
 * gives no rows.
 */
package cbit.vcell.client.desktop.biomodel;

import cbit.vcell.model.SpeciesContext;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The properties of a chosen species: where it lives and what it starts with.
 */
@SuppressWarnings("serial")
public class SpeciesPropertiesPanel extends ObjectPropertiesPanel {
	public SpeciesPropertiesPanel() {
		setName("SpeciesPropertiesPanel");
	}

	@Override
	protected Map<String, String> propertiesOf(Object object) {
		Map<String, String> properties = new LinkedHashMap<>();
		if (object instanceof SpeciesContext species) {
			properties.put("Name", species.getName());
			properties.put("Structure", species.getStructure().getName());
			// A missing expression reads "not set". The unit is added in either case and is read
			// without a null check, so a unit definition is expected here.
			properties.put("Initial value", (species.getExpression() == null ? "not set" : species.getExpression().infix())
					+ " " + species.getUnitDefinition().getSymbolUnicode());
		}
		return properties;
	}
}
