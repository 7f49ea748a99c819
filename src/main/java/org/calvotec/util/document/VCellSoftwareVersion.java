package org.calvotec.util.document;

/**
 * The software version of a client or server, such as "7.7.0": a version number of three dotted parts, optionally
 * followed by a fourth, the build number ("7.7.0.41").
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

	/** The version number: the first three dotted parts, "7.7.0" of "7.7.0.41". */
	public String getVersionNumber() {
		String[] parts = softwareVersionString.split("\\.", 4);
		return parts.length < 4 ? softwareVersionString
				: softwareVersionString.substring(0, softwareVersionString.length() - parts[3].length() - 1);
	}

	/** The build number: the fourth dotted part, "41" of "7.7.0.41", or "0" when there is none. */
	public String getBuildNumber() {
		String[] parts = softwareVersionString.split("\\.", 4);
		return parts.length < 4 ? "0" : parts[3];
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
