package org.calvotec.util.document;

/**
 * The database record of a saved MathModel, with the summary of its math, geometry and simulations.
 */
public class MathModelInfo extends VCDocumentInfo {
	private final MathModelChildSummary mathModelChildSummary;

	public MathModelInfo(Version version, MathModelChildSummary mathModelChildSummary, PublicationInfo[] publicationInfos,
			VCellSoftwareVersion softwareVersion) {
		super(version, publicationInfos, softwareVersion);
		this.mathModelChildSummary = mathModelChildSummary;
	}

	public MathModelChildSummary getMathModelChildSummary() {
		return mathModelChildSummary;
	}
}
