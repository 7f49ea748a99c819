package cbit.vcell.model;

/**
 * A compartment: a volume that species live in.
 */
public class Feature extends Structure {
	Feature(Model model, String name) {
		super(model, name);
	}
}
