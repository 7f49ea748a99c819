package cbit.vcell.parser;

import cbit.vcell.units.VCUnitDefinition;

/**
 * A named symbol that expressions may use, with its defining expression (null when it has none) and unit.
 */
public interface SymbolTableEntry {
	String getName();

	NameScope getNameScope();

	VCUnitDefinition getUnitDefinition();

	Expression getExpression();
}
