package cbit.vcell.biomodel;

import org.calvotec.util.document.BioModelChildSummary;
import org.calvotec.util.document.VCDocument;
import org.calvotec.util.document.Version;

/**
 * A biological model: its physiology, its applications and their simulations, and its pathway objects.
 * (Shell: the document-model issue writes it.)
 */
public class BioModel implements VCDocument {
	@Override
	public Version getVersion() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setVersion(Version version) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getName() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setName(String name) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getDescription() {
		throw new UnsupportedOperationException();
	}

	@Override
	public VCDocumentType getDocumentType() {
		return VCDocumentType.BIOMODEL_DOC;
	}

	/** The summary the database lists with the saved model: applications, their math, geometries and simulations. */
	public BioModelChildSummary createBioModelChildSummary() {
		throw new UnsupportedOperationException();
	}
}
