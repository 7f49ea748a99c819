/*
 * Turns a fixed table of built-in functions, one row each of name, argument list and description,
 * into symbol-table entries held in a public array that a static block fills once. Each entry's
 * index is its row's place in the table. An entry stands for a function, not a value: it has no
 * name scope, unit or expression, and reports itself as not constant.
 */
package cbit.vcell.parser;

import cbit.vcell.units.VCUnitDefinition;

/**
 * The built-in math functions that expressions may call, as {@link Expression} evaluates them.
 */
public final class ASTFuncNode {
	private ASTFuncNode() {
	}

	/** A built-in function: its declaration, such as {@code pow(x, y)}, and what it computes. */
	public static final class PredefinedSymbolTableFunctionEntry implements SymbolTableFunctionEntry {
		private final String name;
		private final String arguments;
		private final String description;
		private final int index;

		/**
		 * Private, so entries come only from the table below.
		 */
		private PredefinedSymbolTableFunctionEntry(int index, String name, String arguments, String description) {
			this.index = index;
			this.name = name;
			this.arguments = arguments;
			this.description = description;
		}

		@Override
		public String getName() {
			return name;
		}

		/**
		 * Joins the name and the argument text: the row pow, "x, y" gives pow(x, y).
		 */
		public String getFunctionDeclaration() {
			return name + "(" + arguments + ")";
		}

		public String getDescription() {
			return description;
		}

		@Override
		public int getIndex() {
			return index;
		}

		@Override
		public NameScope getNameScope() {
			return null;
		}

		@Override
		public VCUnitDefinition getUnitDefinition() {
			return null;
		}

		@Override
		public Expression getExpression() {
			return null;
		}

		@Override
		public double getConstantValue() throws ExpressionException {
			// Always throws; isConstant answers false, so a caller that checks it first never gets
			// here.
			throw new ExpressionException(name + " is a function, not a constant");
		}

		@Override
		public boolean isConstant() {
			return false;
		}
	}

	/**
	 * Row order fixes each function's index, so moving a row renumbers it.
	 */
	private static final String[][] FUNCTIONS = {
			{ "exp", "x", "e to the power x" },
			{ "log", "x", "the natural logarithm of x" },
			{ "log10", "x", "the base-10 logarithm of x" },
			{ "sqrt", "x", "the square root of x" },
			{ "pow", "x, y", "x to the power y" },
			{ "abs", "x", "the absolute value of x" },
			{ "sin", "x", "the sine of x (radians)" },
			{ "cos", "x", "the cosine of x (radians)" },
			{ "tan", "x", "the tangent of x (radians)" },
			{ "asin", "x", "the arc sine of x" },
			{ "acos", "x", "the arc cosine of x" },
			{ "atan", "x", "the arc tangent of x" },
			{ "atan2", "y, x", "the angle of the point (x, y) from the x axis" },
			{ "sinh", "x", "the hyperbolic sine of x" },
			{ "cosh", "x", "the hyperbolic cosine of x" },
			{ "tanh", "x", "the hyperbolic tangent of x" },
			{ "floor", "x", "the largest whole number not above x" },
			{ "ceil", "x", "the smallest whole number not below x" },
			{ "min", "x, y", "the smaller of x and y" },
			{ "max", "x, y", "the larger of x and y" } };

	public static final PredefinedSymbolTableFunctionEntry[] predefinedSymbolTableFunctionEntries =
			new PredefinedSymbolTableFunctionEntry[FUNCTIONS.length];

	static {
		// Entry i gets index i: exp is 0, and pow, the fifth row, is 4.
		for (int i = 0; i < FUNCTIONS.length; i++) {
			predefinedSymbolTableFunctionEntries[i] = new PredefinedSymbolTableFunctionEntry(i, FUNCTIONS[i][0],
					FUNCTIONS[i][1], FUNCTIONS[i][2]);
		}
	}
}
