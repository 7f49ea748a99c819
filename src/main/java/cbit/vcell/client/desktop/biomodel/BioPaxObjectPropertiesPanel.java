/*
 * Turns a selected pathway object into the labelled rows that ObjectPropertiesPanel lays out. Any
 * other object, including the null passed when zero or several objects are selected, yields an
 * empty map and so an empty panel.
 */
package cbit.vcell.client.desktop.biomodel;

import cbit.vcell.biomodel.BioModel;

import java.util.LinkedHashMap;
import java.util.Map;

import org.calvotec.pathway.BioPaxObject;

/**
 * The properties of a chosen pathway object: what it is and the physiology it is linked to.
 */
@SuppressWarnings("serial")
public class BioPaxObjectPropertiesPanel extends ObjectPropertiesPanel {
	/**
	 * Kept so each pathway object's links can be looked up in this document's physiology.
	 */
	private final BioModel bioModel;

	public BioPaxObjectPropertiesPanel(BioModel bioModel) {
		this.bioModel = bioModel;
		setName("BioPaxObjectPropertiesPanel");
	}

	@Override
	protected Map<String, String> propertiesOf(Object object) {
		Map<String, String> properties = new LinkedHashMap<>();
		if (object instanceof BioPaxObject pathwayObject) {
			properties.put("Name", pathwayObject.getName());
			properties.put("Type", pathwayObject.getType());
			properties.put("ID", pathwayObject.getID());
			String links = BioModelEditorPathwayPanel.linksOf(bioModel, pathwayObject);
			// An empty link text is replaced by a phrase, so the row never looks blank.
			properties.put("Linked to", links.isEmpty() ? "Nothing in the physiology" : links);
		}
		return properties;
	}
}
