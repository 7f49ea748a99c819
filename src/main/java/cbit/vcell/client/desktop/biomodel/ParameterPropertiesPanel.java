/*
 * Turns a selected EditableSymbolTableEntry into labelled rows for ObjectPropertiesPanel; any
 * other object, or null, gives no rows.
 */
package cbit.vcell.client.desktop.biomodel;

import cbit.vcell.model.EditableSymbolTableEntry;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The properties of a chosen parameter or function: where it is defined, its expression and unit, and its origin.
 */
@SuppressWarnings("serial")
public class ParameterPropertiesPanel extends ObjectPropertiesPanel {
	public ParameterPropertiesPanel() {
		setName("ParameterPropertiesPanel");
	}

	@Override
	protected Map<String, String> propertiesOf(Object object) {
		Map<String, String> properties = new LinkedHashMap<>();
		if (object instanceof EditableSymbolTableEntry entry) {
			properties.put("Name", entry.getName());
			// An entry with no name scope is reported as defined by VCell itself.
			properties.put("Defined in", entry.getNameScope() == null ? "VCell" : entry.getNameScope().getName());
			// Whether the entry is a function decides the row's label as well as its value; a
			// missing expression or unit gives an empty value instead of failing.
			properties.put(BioModelParametersTableModel.isFunction(entry) ? "Function" : "Value",
					entry.getExpression() == null ? "" : entry.getExpression().infix());
			properties.put("Unit", entry.getUnitDefinition() == null ? "" : entry.getUnitDefinition().getSymbolUnicode());
			properties.put("Origin", ParameterOrigin.of(entry).getLabel());
			properties.put("Description", entry.getDescription());
		}
		return properties;
	}
}
