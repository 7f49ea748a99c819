package org.calvotec.util.document;

/**
 * A document the client opens, edits and saves: a BioModel, a MathModel or a Geometry.
 */
public interface VCDocument {
	enum VCDocumentType {
		BIOMODEL_DOC, MATHMODEL_DOC, GEOMETRY_DOC
	}

	/**
	 * What to create for a new document: its kind, and an option whose meaning depends on the kind (for a MathModel:
	 * 0 non-spatial, 1 spatial from a database geometry, 2 from a BioModel, 3 spatial from a new geometry).
	 */
	record DocumentCreationInfo(VCDocumentType documentType, int option) {
	}

	/** The saved version, or null when the document was never saved. */
	Version getVersion();

	/** Set when the document is saved or read from the database. */
	void setVersion(Version version);

	String getName();

	void setName(String name);

	/** The annotation saved with the document's record. */
	String getDescription();

	VCDocumentType getDocumentType();
}
