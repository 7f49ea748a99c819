package org.calvotec.util.gui;

import java.awt.Window;

/**
 * Placing windows on the screen.
 */
public final class GeneralGuiUtils {

	private GeneralGuiUtils() {
	}

	/** Centres the window on the screen. */
	public static void centerOnScreen(Window window) {
		window.setLocationRelativeTo(null);
	}
}
