package ucar.units_vcell;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the outside units library (which is not served): a unit written as a product of prefixed units with
 * integer powers, such as {@code um2}, {@code uM.s-1} or {@code molecules.um-2}, read from and written back to that
 * plain form, and to a Unicode form ({@code µM·s⁻¹}). Units divide by subtracting the powers of equal prefixed
 * units; {@code 1} is the unit with no factors. A value converts between units that measure the same quantity, by
 * the SI size of each (a molecule is a mole over Avogadro's number).
 */
public final class Unit {
	/** The units a symbol may name, with or without a prefix. */
	private static final String[] UNITS = { "m", "g", "s", "min", "mol", "molecules", "M", "l", "L", "K", "C", "V",
			"A", "J", "Hz" };
	/** Each unit's size in SI base units, then its powers of m, kg, s, mol, K and A. */
	private static final double[][] SI = { { 1, 1, 0, 0, 0, 0, 0 }, { 1e-3, 0, 1, 0, 0, 0, 0 },
			{ 1, 0, 0, 1, 0, 0, 0 }, { 60, 0, 0, 1, 0, 0, 0 }, { 1, 0, 0, 0, 1, 0, 0 },
			{ 1 / 6.02214076e23, 0, 0, 0, 1, 0, 0 }, { 1e3, -3, 0, 0, 1, 0, 0 }, { 1e-3, 3, 0, 0, 0, 0, 0 },
			{ 1e-3, 3, 0, 0, 0, 0, 0 }, { 1, 0, 0, 0, 0, 1, 0 }, { 1, 0, 0, 1, 0, 0, 1 }, { 1, 2, 1, -3, 0, 0, -1 },
			{ 1, 0, 0, 0, 0, 0, 1 }, { 1, 2, 1, -2, 0, 0, 0 }, { 1, 0, 0, -1, 0, 0, 0 } };
	private static final String PREFIXES = "yzafpnumcdkMGT";
	private static final int[] PREFIX_POWERS = { -24, -21, -18, -15, -12, -9, -6, -3, -2, -1, 3, 6, 9, 12 };
	private static final Pattern FACTOR = Pattern.compile("([A-Za-z]+)(-?\\d+)?");

	/** Each prefixed unit and its power, in the order first written. */
	private final Map<String, Integer> factors;

	private Unit(Map<String, Integer> factors) {
		this.factors = factors;
	}

	/** Reads a symbol; {@code µ} may stand for the micro prefix {@code u}. */
	public static Unit parse(String symbol) {
		if (symbol == null || symbol.isBlank()) {
			throw new TokenMgrError("no unit symbol given");
		}
		Map<String, Integer> factors = new LinkedHashMap<>();
		String text = symbol.strip().replace('\u00b5', 'u');
		if (text.equals("1")) {
			return new Unit(factors);
		}
		for (String factor : text.split("\\.", -1)) {
			Matcher matcher = FACTOR.matcher(factor);
			if (!matcher.matches() || !isPrefixedUnit(matcher.group(1))) {
				throw new TokenMgrError("Lexical error: cannot read \"" + factor + "\" in unit \"" + symbol + "\"");
			}
			int power = matcher.group(2) == null ? 1 : Integer.parseInt(matcher.group(2));
			factors.merge(matcher.group(1), power, Integer::sum);
		}
		factors.values().removeIf(power -> power == 0);
		return new Unit(factors);
	}

	private static boolean isPrefixedUnit(String name) {
		for (String unit : UNITS) {
			if (name.equals(unit) || (name.length() == unit.length() + 1 && name.endsWith(unit)
					&& PREFIXES.indexOf(name.charAt(0)) >= 0)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * What a value in this unit is multiplied by to be in {@code other}.
	 *
	 * @throws IllegalArgumentException when the two measure different quantities
	 */
	public double scaleTo(Unit other) {
		double[] from = si();
		double[] to = other.si();
		for (int i = 1; i < from.length; i++) {
			if (Math.abs(from[i] - to[i]) > 1e-9) {
				throw new IllegalArgumentException(getSymbol() + " and " + other.getSymbol() + " measure different quantities");
			}
		}
		// twelve digits, as exact as the sizes above
		return new BigDecimal(from[0] / to[0]).round(new MathContext(12)).doubleValue();
	}

	/** The size in SI base units, then the powers of those units. */
	private double[] si() {
		double[] total = { 1, 0, 0, 0, 0, 0, 0 };
		factors.forEach((name, power) -> {
			int unit = List.of(UNITS).indexOf(name);
			double size = 1;
			if (unit < 0) {
				unit = List.of(UNITS).indexOf(name.substring(1));
				size = Math.pow(10, PREFIX_POWERS[PREFIXES.indexOf(name.charAt(0))]);
			}
			total[0] *= Math.pow(size * SI[unit][0], power);
			for (int i = 1; i < total.length; i++) {
				total[i] += SI[unit][i] * power;
			}
		});
		return total;
	}

	public Unit divideBy(Unit other) {
		Map<String, Integer> product = new LinkedHashMap<>(factors);
		other.factors.forEach((name, power) -> product.merge(name, -power, Integer::sum));
		product.values().removeIf(power -> power == 0);
		return new Unit(product);
	}

	/** The plain form, such as {@code uM.s-1}. */
	public String getSymbol() {
		StringBuilder out = new StringBuilder();
		factors.forEach((name, power) -> out.append(out.length() == 0 ? "" : ".").append(name)
				.append(power == 1 ? "" : power.toString()));
		return out.length() == 0 ? "1" : out.toString();
	}

	/** The Unicode form, such as {@code µM·s⁻¹}. */
	public String getSymbolUnicode() {
		StringBuilder out = new StringBuilder();
		factors.forEach((name, power) -> {
			out.append(out.length() == 0 ? "" : "\u00b7").append(name.length() > 1 && name.charAt(0) == 'u'
					? "\u00b5" + name.substring(1) : name);
			for (char c : (power == 1 ? "" : power.toString()).toCharArray()) {
				out.append(c == '-' ? '\u207b' : "\u2070\u00b9\u00b2\u00b3\u2074\u2075\u2076\u2077\u2078\u2079".charAt(c - '0'));
			}
		});
		return out.length() == 0 ? "1" : out.toString();
	}

	/** Equal when made of the same prefixed units with the same powers, in any order. */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof Unit other && factors.equals(other.factors);
	}

	@Override
	public int hashCode() {
		return factors.hashCode();
	}

	@Override
	public String toString() {
		return getSymbol();
	}
}
