package org.calvotec.util.document;

/**
 * The curation state of a saved version.
 */
public enum VersionFlag {
	Current, Archived, Published;

	public boolean compareEqual(VersionFlag other) {
		return this == other;
	}
}
