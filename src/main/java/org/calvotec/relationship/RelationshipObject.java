package org.calvotec.relationship;

import cbit.vcell.model.BioModelEntityObject;

import org.calvotec.pathway.BioPaxObject;

/**
 * A link between a species or reaction of the physiology and a pathway object.
 */
public record RelationshipObject(BioModelEntityObject bioModelEntityObject, BioPaxObject bioPaxObject) {
}
