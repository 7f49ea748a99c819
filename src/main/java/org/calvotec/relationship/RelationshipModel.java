package org.calvotec.relationship;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The links between a BioModel's physiology and its pathway objects.
 */
public class RelationshipModel {
	private final Set<RelationshipObject> relationshipObjects = new LinkedHashSet<>();

	public void addRelationshipObject(RelationshipObject relationshipObject) {
		relationshipObjects.add(relationshipObject);
	}

	public Set<RelationshipObject> getRelationshipObjects() {
		return Collections.unmodifiableSet(relationshipObjects);
	}

	/** The links of one object: a species or reaction, or a pathway object. */
	public Set<RelationshipObject> getRelationshipObjects(Object entity) {
		Set<RelationshipObject> found = new LinkedHashSet<>();
		for (RelationshipObject relationship : relationshipObjects) {
			if (relationship.bioModelEntityObject() == entity || relationship.bioPaxObject() == entity) {
				found.add(relationship);
			}
		}
		return found;
	}
}
