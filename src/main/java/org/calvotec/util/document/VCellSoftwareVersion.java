package org.calvotec.util.document;

/**
 * The software version of a client or server, such as "7.7.0".
 */
public class VCellSoftwareVersion {
	/** The system property that names the running client's version. */
	public static final String PROPERTY = "vcell.softwareVersion";
	/** The version of this build when the property is not set. */
	public static final String BUILD_VERSION = "7.7.0";

	private final String softwareVersionString;

	public VCellSoftwareVersion(String softwareVersionString) {
		this.softwareVersionString = softwareVersionString;
	}

	/** The running client's version: the system property, or this build's version when it is not set. */
	public static VCellSoftwareVersion fromSystemProperty() {
		return new VCellSoftwareVersion(System.getProperty(PROPERTY, BUILD_VERSION));
	}

	public String getSoftwareVersionString() {
		return softwareVersionString;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof VCellSoftwareVersion other && softwareVersionString.equals(other.softwareVersionString);
	}

	@Override
	public int hashCode() {
		return softwareVersionString.hashCode();
	}

	@Override
	public String toString() {
		return softwareVersionString;
	}
}
