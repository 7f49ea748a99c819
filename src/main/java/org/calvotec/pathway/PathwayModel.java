package org.calvotec.pathway;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The pathway objects a BioModel holds, in the order they were added.
 */
public class PathwayModel {
	private final Set<BioPaxObject> biopaxObjects = new LinkedHashSet<>();

	public void add(BioPaxObject bioPaxObject) {
		biopaxObjects.add(bioPaxObject);
	}

	public Collection<BioPaxObject> getBiopaxObjects() {
		return Collections.unmodifiableSet(biopaxObjects);
	}
}
