package org.calvotec.util.document;

/**
 * The database record of a saved document: its version, the papers it was published with and the software that saved it.
 * Two records are equal when they are of the same kind and have the same version key.
 */
public abstract class VCDocumentInfo {
	private final Version version;
	private final PublicationInfo[] publicationInfos;
	private final VCellSoftwareVersion softwareVersion;

	protected VCDocumentInfo(Version version, PublicationInfo[] publicationInfos, VCellSoftwareVersion softwareVersion) {
		this.version = version;
		this.publicationInfos = publicationInfos;
		this.softwareVersion = softwareVersion;
	}

	public Version getVersion() {
		return version;
	}

	public PublicationInfo[] getPublicationInfos() {
		return publicationInfos;
	}

	public VCellSoftwareVersion getSoftwareVersion() {
		return softwareVersion;
	}

	@Override
	public boolean equals(Object obj) {
		return null != obj && obj.getClass() == getClass()
				&& version.getVersionKey().equals(((VCDocumentInfo) obj).version.getVersionKey());
	}

	@Override
	public int hashCode() {
		return version.getVersionKey().hashCode();
	}

	@Override
	public String toString() {
		return version.getName();
	}
}
