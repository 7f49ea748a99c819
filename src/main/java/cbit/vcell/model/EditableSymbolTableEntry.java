package cbit.vcell.model;

import cbit.vcell.parser.Expression;
import cbit.vcell.parser.SymbolTableEntry;
import cbit.vcell.units.VCUnitDefinition;

import java.beans.PropertyChangeListener;

/**
 * A symbol the parameter tables list and may edit: its name, description, expression and unit, each with a switch
 * telling whether it may be edited. Entries sort by name.
 */
public interface EditableSymbolTableEntry extends SymbolTableEntry, Comparable<SymbolTableEntry> {
	String getDescription();

	boolean isExpressionEditable();

	boolean isUnitEditable();

	boolean isNameEditable();

	boolean isDescriptionEditable();

	void setExpression(Expression expression);

	void setUnitDefinition(VCUnitDefinition unitDefinition);

	void setName(String name);

	void addPropertyChangeListener(PropertyChangeListener listener);

	void removePropertyChangeListener(PropertyChangeListener listener);
}
