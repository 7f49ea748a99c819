/*
 * A saved Geometry's record: besides the version, publications and software version kept by
 * VCDocumentInfo, it holds the dimension, extent, origin and an image key. All are set once in the
 * constructor and only read afterward.
 */
package cbit.vcell.geometry;

import org.calvotec.util.Extent;
import org.calvotec.util.Origin;
import org.calvotec.util.document.KeyValue;
import org.calvotec.util.document.PublicationInfo;
import org.calvotec.util.document.VCDocumentInfo;
import org.calvotec.util.document.VCellSoftwareVersion;
import org.calvotec.util.document.Version;

/**
 * The database record of a saved Geometry: its dimension, size and origin, and the image it was made from, if any.
 */
public class GeometryInfo extends VCDocumentInfo {
	private final int dimension;
	private final Extent extent;
	private final Origin origin;
	/**
	 * This may be null; ClientDocumentManager.createRecord builds a record with null here and null
	 * publications.
	 */
	private final KeyValue imageRef;

	public GeometryInfo(Version version, int dimension, Extent extent, Origin origin, KeyValue imageRef,
			PublicationInfo[] publicationInfos, VCellSoftwareVersion softwareVersion) {
		super(version, publicationInfos, softwareVersion);
		this.dimension = dimension;
		this.extent = extent;
		this.origin = origin;
		this.imageRef = imageRef;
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

	public KeyValue getImageRef() {
		return imageRef;
	}
}
