package cbit.vcell.geometry;

import org.calvotec.util.Extent;
import org.calvotec.util.Origin;
import org.calvotec.util.document.VCDocument;
import org.calvotec.util.document.Version;

/**
 * The space a model lives in: its dimension (0 for compartmental), size and origin.
 * (Shell: the document-model issue writes it.)
 */
public class Geometry implements VCDocument {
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
		return VCDocumentType.GEOMETRY_DOC;
	}

	public int getDimension() {
		throw new UnsupportedOperationException();
	}

	public Extent getExtent() {
		throw new UnsupportedOperationException();
	}

	public Origin getOrigin() {
		throw new UnsupportedOperationException();
	}
}
