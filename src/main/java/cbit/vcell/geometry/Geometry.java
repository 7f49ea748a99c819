package cbit.vcell.geometry;

import org.calvotec.util.Extent;
import org.calvotec.util.Origin;
import org.calvotec.util.document.VCDocument;
import org.calvotec.util.document.Version;

/**
 * The space a model lives in: its dimension (0 for compartmental), size and origin. A spatial geometry made here is
 * an analytic box of that size.
 */
public class Geometry implements VCDocument {
	private Version version = null;
	private String name;
	private String description = "";
	private final int dimension;
	private final Extent extent;
	private final Origin origin;

	public Geometry(String name, int dimension, Extent extent, Origin origin) {
		this.name = name;
		this.dimension = dimension;
		this.extent = extent;
		this.origin = origin;
	}

	@Override
	public Version getVersion() {
		return version;
	}

	@Override
	public void setVersion(Version version) {
		this.version = version;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description == null ? "" : description;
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
