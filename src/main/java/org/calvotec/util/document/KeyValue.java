/*
 * Holds a key as a BigDecimal that compares by numeric value, ignoring scale.
 */
package org.calvotec.util.document;

import java.math.BigDecimal;

/**
 * A database key: a number, shown as that number.
 */
public final class KeyValue {
	private final BigDecimal value;

	public KeyValue(BigDecimal value) {
		this.value = value;
	}

	public KeyValue(String value) {
		this(new BigDecimal(value));
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof KeyValue other && value.compareTo(other.value) == 0;
	}

	@Override
	public int hashCode() {
		// Stripping trailing zeros makes 1.0 and 1, equal under compareTo, hash alike, as equal
		// keys must.
		return value.stripTrailingZeros().hashCode();
	}

	@Override
	public String toString() {
		return value.toString();
	}
}
