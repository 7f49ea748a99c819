package cbit.vcell.parser;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.objecthunter.exp4j.ExpressionBuilder;
import net.objecthunter.exp4j.ValidationResult;
import net.objecthunter.exp4j.function.Function;
import net.objecthunter.exp4j.function.Functions;

/**
 * A math expression as the document writes it, such as {@code kf*A - kr*B} or {@code 6.02214076e23 * 1.602176634e-19}:
 * its text is kept as written, checked when made, and evaluated when it holds no symbols, with the functions that
 * {@link ASTFuncNode} lists. A call of any other function, such as a model function, is read as such, but leaves the
 * expression without a constant value.
 */
public final class Expression {
	/** A symbol: a name not followed by an opening parenthesis, and not the exponent of a number such as 1e5. */
	private static final Pattern SYMBOL = Pattern.compile("(?<![\\w.])[A-Za-z_]\\w*+(?!\\s*\\()");
	private static final Pattern CALL = Pattern.compile("(?<![\\w.])([A-Za-z_]\\w*)\\s*\\(");
	/** The listed functions that the evaluator does not have of its own. */
	private static final Function[] FUNCTIONS = {
			new Function("atan2", 2) {
				@Override
				public double apply(double... args) {
					return Math.atan2(args[0], args[1]);
				}
			}, new Function("min", 2) {
				@Override
				public double apply(double... args) {
					return Math.min(args[0], args[1]);
				}
			}, new Function("max", 2) {
				@Override
				public double apply(double... args) {
					return Math.max(args[0], args[1]);
				}
			} };

	private final String infix;

	/** @throws ExpressionException when the text is not a readable expression */
	public Expression(String infix) throws ExpressionException {
		this.infix = infix.strip();
		Set<String> symbols = new LinkedHashSet<>();
		Matcher matcher = SYMBOL.matcher(this.infix);
		while (matcher.find()) {
			symbols.add(matcher.group());
		}
		Map<String, Function> calls = new LinkedHashMap<>();
		Matcher call = CALL.matcher(this.infix);
		while (call.find()) {
			String name = call.group(1);
			if (Functions.getBuiltinFunction(name) == null && !calls.containsKey(name)
					&& !name.equals("atan2") && !name.equals("min") && !name.equals("max")) {
				calls.put(name, new Function(name, argumentCount(this.infix, call.end())) {
					@Override
					public double apply(double... args) {
						return Double.NaN;
					}
				});
			}
		}
		ValidationResult result;
		try {
			result = builder().functions(calls.values().toArray(new Function[0])).variables(symbols).build()
					.validate(false);
		} catch (RuntimeException e) {
			throw new ExpressionException("cannot read \"" + infix + "\": " + e.getMessage());
		}
		if (!result.isValid()) {
			throw new ExpressionException("cannot read \"" + infix + "\": " + String.join("; ", result.getErrors()));
		}
	}

	/** The number of arguments of the call whose argument list starts at {@code start}. */
	private static int argumentCount(String text, int start) {
		int depth = 0;
		int commas = 0;
		boolean empty = true;
		for (int i = start; i < text.length() && depth >= 0; i++) {
			char c = text.charAt(i);
			depth += c == '(' ? 1 : c == ')' ? -1 : 0;
			commas += depth == 0 && c == ',' ? 1 : 0;
			empty &= depth < 0 || Character.isWhitespace(c);
		}
		return empty ? 0 : commas + 1;
	}

	public Expression(double value) {
		this.infix = Double.toString(value);
	}

	private ExpressionBuilder builder() {
		return new ExpressionBuilder(infix).functions(FUNCTIONS);
	}

	/** The expression as written. */
	public String infix() {
		return infix;
	}

	/** The value of an expression that holds no symbols. */
	public double evaluateConstant() throws ExpressionException {
		try {
			return builder().build().evaluate();
		} catch (RuntimeException e) {
			throw new ExpressionException("\"" + infix + "\" has no constant value: " + e.getMessage());
		}
	}

	@Override
	public String toString() {
		return infix;
	}
}
