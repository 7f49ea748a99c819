package org.calvotec.util;

/**
 * The size of a geometry along x, y and z, in micrometres.
 */
public record Extent(double x, double y, double z) {
	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}
}
