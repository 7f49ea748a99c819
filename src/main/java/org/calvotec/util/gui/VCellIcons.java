package org.calvotec.util.gui;

import java.awt.Image;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The client's icons, loaded from the resources under {@code /icons} and {@code /images}.
 */
public final class VCellIcons {

	private static final Logger lg = LogManager.getLogger(VCellIcons.class);

	/** A warning in a list of problems. */
	public static final Icon issueWarningIcon = load("/icons/issueWarning.png");
	/** An error in a list of problems. */
	public static final Icon issueErrorIcon = load("/icons/issueError.png");
	/** Applications by their kind of mathematics and whether they are spatial. */
	public static final Icon appDetNonspIcon = load("/icons/appDetNonsp.png");
	public static final Icon appDetSpatialIcon = load("/icons/appDetSpatial.png");
	public static final Icon appStoNonspIcon = load("/icons/appStoNonsp.png");
	public static final Icon appStoSpatialIcon = load("/icons/appStoSpatial.png");
	public static final Icon appRbmNonspIcon = load("/icons/appRbmNonsp.png");
	public static final Icon appSpringSaLaDSpatialIcon = load("/icons/appSpringSaLaDSpatial.png");

	private static final ImageIcon frameIcon = load("/icons/vcell.png");

	private VCellIcons() {
	}

	/** The icon at the resource path, or null (with a warning) when there is none. */
	public static ImageIcon makeIcon(String path) {
		URL url = VCellIcons.class.getResource(path);
		if (url == null) {
			lg.warn("No icon at {}", path);
			return null;
		}
		return new ImageIcon(url);
	}

	/** The icon of a notice that something failed. */
	public static Icon getErrorIcon() {
		return issueErrorIcon;
	}

	/** The icon of a notice that something needs care. */
	public static Icon getWarningIcon() {
		return issueWarningIcon;
	}

	/** The image of the client's windows. */
	public static Image getJFrameImageIcon() {
		return frameIcon.getImage();
	}

	private static ImageIcon load(String path) {
		ImageIcon icon = makeIcon(path);
		if (icon == null) {
			throw new IllegalStateException("The icon " + path + " is missing from the build");
		}
		return icon;
	}
}
