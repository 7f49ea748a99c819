package cbit.vcell.parser;

/**
 * A function that expressions may call.
 */
public interface SymbolTableFunctionEntry extends SymbolTableEntry {
	/** The function's place in the list it belongs to. */
	int getIndex();

	/** A function has no constant value. */
	double getConstantValue() throws ExpressionException;

	boolean isConstant() throws ExpressionException;
}
