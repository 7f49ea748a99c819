package cbit.vcell.geometry;

import org.calvotec.util.Extent;
import org.calvotec.util.Origin;
import org.calvotec.util.document.AbstractVCDocument;

/**
 * The space a model lives in: its dimension (0 for compartmental), size and origin. A spatial geometry made here is
 * an analytic box of that size.
 */
public class Geometry extends AbstractVCDocument {
	private final int dimension;
	private final Extent extent;
	private final Origin origin;

	public Geometry(String name, int dimension, Extent extent, Origin origin) {
		super(name);
		this.dimension = dimension;
		this.extent = extent;
		this.origin = origin;
	}

	@Override
	public VCDocumentType getDocumentType() {
		return VCDocumentType.GEOMETRY_DOC;
	}

	public int getDimension() {
		return dimension;
	}

	public Extent getExtent() {
		return extent;
	}

	public Origin getOrigin() {
		return origin;
	}
}
