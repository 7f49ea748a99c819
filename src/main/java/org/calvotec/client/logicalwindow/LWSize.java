/*
 * Holds an immutable window size rule, either an exact size or a fit within limits in ems, and
 * applyTo hands the stored numbers to the matching VCellFonts sizing call.
 */
package org.calvotec.client.logicalwindow;

import cbit.vcell.client.laf.VCellFonts;

import java.awt.Window;

public final class LWSize {

	/**
	 * When true, width and height go to fitWindow as limits; otherwise they go to sizeWindow as
	 * the exact size.
	 */
	private final boolean fit;
	private final float width;
	private final float height;

	private LWSize(boolean fit, float width, float height) {
		this.fit = fit;
		this.width = width;
		this.height = height;
	}

	public static LWSize ems(float width, float height) {
		// Both sides must be above zero, so ems(40, 0) throws.
		if(width <= 0 || height <= 0) {
			throw new IllegalArgumentException("A window size must be positive: "
				+width+" x "+height+" ems");
		}
		return new LWSize(false, width, height);
	}

	public static LWSize fit() {
		// Both limits are stored as 0, so this gives the same result as fit(0, 0).
		return new LWSize(true, 0, 0);
	}

	/**
	 * Fit the window within the given limit, in ems.
	 */
	public static LWSize fit(float maxWidth, float maxHeight) {
		// Zero is accepted here, unlike in ems; only negative limits throw.
		if(maxWidth < 0 || maxHeight < 0) {
			throw new IllegalArgumentException("A window's limit can't be negative: "
				+maxWidth+" x "+maxHeight+" ems");
		}
		return new LWSize(true, maxWidth, maxHeight);
	}

	public void applyTo(Window window) {
		if(fit)	{
			VCellFonts.fitWindow(window, width, height);
		} else {
			VCellFonts.sizeWindow(window, width, height);
		}
	}

	@Override
	public String toString() {
		// For example, fit(30, 20) reads "fit within 30.0 x 20.0 ems".
		return fit ? "fit within "+width+" x "+height+" ems" :
			width+" x "+height+" ems";
	}

}
