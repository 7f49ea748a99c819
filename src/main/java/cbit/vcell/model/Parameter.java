/*
 * Holds a symbol's name, description, expression and unit for the parameter tables, and reports
 * each setter's change through one PropertyChangeSupport to listeners added with
 * addPropertyChangeListener. Subclasses supply the name scope and may override getName, as the
 * membrane voltage does. Sorting and toString go through getName, so such overrides hold. All four
 * edit switches return true.
 */
package cbit.vcell.model;

import cbit.vcell.parser.Expression;
import cbit.vcell.parser.SymbolTableEntry;
import cbit.vcell.units.VCUnitDefinition;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * An editable symbol with the expression and unit the document gives it; each change is told to the listeners as a
 * property change ("name", "description", "expression", "unitDefinition").
 */
public abstract class Parameter implements EditableSymbolTableEntry {
	/**
	 * PropertyChangeSupport fires nothing when the old and new values are equal and non-null, so
	 * setting an equal value again does not notify listeners.
	 */
	private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
	private String name;
	private String description = "";
	private Expression expression;
	private VCUnitDefinition unitDefinition;

	protected Parameter(String name, Expression expression, VCUnitDefinition unitDefinition) {
		this.name = name;
		this.expression = expression;
		this.unitDefinition = unitDefinition;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		String old = this.name;
		this.name = name;
		changes.firePropertyChange("name", old, name);
	}

	@Override
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		String old = this.description;
		// Null becomes an empty string, so the description is never null, and the event reports
		// the stored value.
		this.description = description == null ? "" : description;
		changes.firePropertyChange("description", old, this.description);
	}

	@Override
	public Expression getExpression() {
		return expression;
	}

	@Override
	public void setExpression(Expression expression) {
		Expression old = this.expression;
		this.expression = expression;
		changes.firePropertyChange("expression", old, expression);
	}

	@Override
	public VCUnitDefinition getUnitDefinition() {
		return unitDefinition;
	}

	@Override
	public void setUnitDefinition(VCUnitDefinition unitDefinition) {
		VCUnitDefinition old = this.unitDefinition;
		this.unitDefinition = unitDefinition;
		changes.firePropertyChange("unitDefinition", old, unitDefinition);
	}

	@Override
	public boolean isExpressionEditable() {
		return true;
	}

	@Override
	public boolean isUnitEditable() {
		return true;
	}

	@Override
	public boolean isNameEditable() {
		return true;
	}

	@Override
	public boolean isDescriptionEditable() {
		return true;
	}

	@Override
	public int compareTo(SymbolTableEntry other) {
		// Calls getName() rather than reading the field, so a membrane voltage, whose field is
		// null, sorts as Voltage_<membrane>. A null name on either side throws
		// NullPointerException.
		return getName().compareTo(other.getName());
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		changes.addPropertyChangeListener(listener);
	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		changes.removePropertyChangeListener(listener);
	}

	@Override
	public String toString() {
		return getName();
	}
}
