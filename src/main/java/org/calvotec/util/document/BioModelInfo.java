package org.calvotec.util.document;

/**
 * The database record of a saved BioModel, with the summary of its applications.
 */
public class BioModelInfo extends VCDocumentInfo {
	private final BioModelChildSummary bioModelChildSummary;

	public BioModelInfo(Version version, BioModelChildSummary bioModelChildSummary, PublicationInfo[] publicationInfos,
			VCellSoftwareVersion softwareVersion) {
		super(version, publicationInfos, softwareVersion);
		this.bioModelChildSummary = bioModelChildSummary;
	}

	public BioModelChildSummary getBioModelChildSummary() {
		return bioModelChildSummary;
	}
}
