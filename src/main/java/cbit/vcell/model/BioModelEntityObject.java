package cbit.vcell.model;

/**
 * A physiology object that pathway objects may be linked to: a species or a reaction.
 */
public interface BioModelEntityObject {
	String getName();
}
