package cbit.vcell.parser;

/**
 * An expression that cannot be read, or a value that cannot be computed from one.
 */
public class ExpressionException extends Exception {
	public ExpressionException(String message) {
		super(message);
	}
}
