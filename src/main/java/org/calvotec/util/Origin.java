package org.calvotec.util;

/**
 * Where a geometry's box starts along x, y and z, in micrometres.
 */
public record Origin(double x, double y, double z) {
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
