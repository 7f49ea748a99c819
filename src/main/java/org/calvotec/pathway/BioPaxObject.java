package org.calvotec.pathway;

/**
 * An object of an imported pathway, such as a protein, a small molecule or a biochemical reaction, known by its id.
 */
public class BioPaxObject {
	private final String id;
	private final String type;
	private final String name;

	/** @param type the pathway kind of the object, such as "Protein" or "BiochemicalReaction" */
	public BioPaxObject(String id, String type, String name) {
		this.id = id;
		this.type = type;
		this.name = name;
	}

	public String getID() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
