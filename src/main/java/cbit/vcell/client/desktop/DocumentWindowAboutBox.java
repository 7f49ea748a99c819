package cbit.vcell.client.desktop;

import org.calvotec.util.document.VCellSoftwareVersion;

/**
 * The running client's version and build numbers, as its windows show them.
 */
public final class DocumentWindowAboutBox {
	private DocumentWindowAboutBox() {
	}

	public static String getVERSION_NO() {
		return VCellSoftwareVersion.fromSystemProperty().getVersionNumber();
	}

	public static String getBUILD_NO() {
		return VCellSoftwareVersion.fromSystemProperty().getBuildNumber();
	}
}
