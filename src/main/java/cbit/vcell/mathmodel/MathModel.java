package cbit.vcell.mathmodel;

import org.calvotec.util.document.MathModelChildSummary;
import org.calvotec.util.document.VCDocument;
import org.calvotec.util.document.Version;

/**
 * A mathematical model: a math description on a geometry, with its simulations.
 * (Shell: the document-model issue writes it.)
 */
public class MathModel implements VCDocument {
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
		return VCDocumentType.MATHMODEL_DOC;
	}

	/** The summary the database lists with the saved model: its math type, geometry and simulations. */
	public MathModelChildSummary createMathModelChildSummary() {
		throw new UnsupportedOperationException();
	}
}
