package cbit.vcell.parser;

/**
 * Where a symbol is defined: the model, a reaction or an application.
 */
public interface NameScope {
	String getName();
}
