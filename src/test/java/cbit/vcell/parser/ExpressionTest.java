/*
 * Checks that Expression parses, keeps its text, and evaluates constant arithmetic with its
 * predefined functions, and that it throws ExpressionException on bad syntax or on values it
 * cannot compute.
 */
package cbit.vcell.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * Expressions keep their text, evaluate when constant with the listed functions, and refuse what cannot be read or
 * computed.
 */
class ExpressionTest {
	@Test
	void evaluatesConstantsWithTheListedFunctions() throws ExpressionException {
		// pow(2, 3) = 8, plus max(1, 4) * 2 = 8, gives 16.
		assertEquals(16, new Expression("pow(2, 3) + max(1, 4) * 2").evaluateConstant());
		assertEquals(Math.PI / 4, new Expression("atan2(1, 1) + min(exp(0), 2) - 1").evaluateConstant(), 1e-15);
		assertEquals(1.5e-3, new Expression(" 1.5e-3 ").evaluateConstant());
		assertEquals("kf * A - kr * hill(B, 2)", new Expression(" kf * A - kr * hill(B, 2)").infix());
		for (ASTFuncNode.PredefinedSymbolTableFunctionEntry function : ASTFuncNode.predefinedSymbolTableFunctionEntries) {
			// The regex turns each one-letter argument that is not followed by '(' into 1, so
			// pow(x, y) becomes pow(1, 1), and every listed function must then evaluate.
			new Expression(function.getFunctionDeclaration().replaceAll("[a-z]\\b(?!\\()", "1")).evaluateConstant();
		}
	}

	@Test
	void refusesWhatCannotBeReadOrComputed() throws ExpressionException {
		assertThrows(ExpressionException.class, () -> new Expression("2 * (k + 1"));
		assertThrows(ExpressionException.class, () -> new Expression("2 * * 3"));
		// k1 is an unbound name, so evaluating the expression fails.
		assertThrows(ExpressionException.class, () -> new Expression("k1 * 2").evaluateConstant());
		assertThrows(ExpressionException.class, () -> new Expression("hill(2, 3)").evaluateConstant());
		assertThrows(ExpressionException.class, () -> new Expression("1 / 0").evaluateConstant());
	}
}
