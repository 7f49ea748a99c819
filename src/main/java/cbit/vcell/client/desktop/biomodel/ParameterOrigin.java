package cbit.vcell.client.desktop.biomodel;

import cbit.vcell.mapping.ParameterContext;
import cbit.vcell.mapping.SimulationContext;
import cbit.vcell.model.EditableSymbolTableEntry;
import cbit.vcell.model.Kinetics;
import cbit.vcell.model.Model;
import cbit.vcell.model.RbmKineticLaw;
import cbit.vcell.parser.ASTFuncNode;
import cbit.vcell.parser.Expression;
import cbit.vcell.parser.ExpressionException;
import cbit.vcell.parser.NameScope;
import cbit.vcell.parser.SymbolTableEntry;
import cbit.vcell.parser.SymbolTableFunctionEntry;
import cbit.vcell.units.VCUnitDefinition;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Where a parameter or function comes from: declared by the user, generated alongside some other object, or
 * predefined by VCell.
 */
public enum ParameterOrigin {
	/** Declared by the user: a global or application parameter, or one the user added to a kinetic law. */
	USER_DECLARED("User declared", "Parameters and functions you created: global and application parameters, and those you added to a kinetic law"),
	/** Generated alongside some other object. */
	AUTO_GENERATED("Auto-generated", "Made with something else: a species, a structure's size, a kinetic law's parameters, an application's initial conditions"),
	/** Predefined by VCell: reserved symbols and built-in functions that exist before any model does. */
	PREEXISTING("Preexisting", "VCell's own constants and functions, there before any model: t, x, KMOLE, sin, exp...");

	private final String label;
	private final String description;

	ParameterOrigin(String label, String description) {
		this.label = label;
		this.description = description;
	}

	/** The short heading for this origin. */
	public String getLabel() {
		return label;
	}

	/** One plain sentence explaining this origin. */
	public String getDescription() {
		return description;
	}

	/**
	 * Maps a parameter to its origin.
	 */
	public static ParameterOrigin of(EditableSymbolTableEntry entry) {
		// Checked first, so a reserved symbol or wrapped predefined function is never classed by
		// the tests below.
		if (entry instanceof Model.ReservedSymbol || entry instanceof PredefinedEntry) {
			return PREEXISTING;
		}
		if (entry instanceof Model.ModelParameter || entry instanceof SimulationContext.SimulationContextParameter) {
			return USER_DECLARED;
		}
		// role 0 is a kinetic law's user-defined parameter
		if (entry instanceof Kinetics.KineticsParameter kp && kp.getRole() == Kinetics.ROLE_UserDefined) {
			return USER_DECLARED;
		}
		// In rule-based kinetic laws, the UserDefined role marks a parameter the user added.
		if (entry instanceof ParameterContext.LocalParameter lp && lp.getRole() == RbmKineticLaw.RbmKineticLawParameterType.UserDefined) {
			return USER_DECLARED;
		}
		// Everything else, including a null entry, counts as generated.
		return AUTO_GENERATED;
	}

	/**
	 * The preexisting symbols as table rows: the model's reserved symbols and its built-in functions (when a model is
	 * given), then VCell's predefined math functions. Functions are wrapped in a read-only {@link PredefinedEntry}.
	 */
	public static List<EditableSymbolTableEntry> preexisting(Model model) {
		List<EditableSymbolTableEntry> out = new ArrayList<>();
		// With no model, only VCell's predefined math functions are listed.
		if (model != null) {
			for (Model.ReservedSymbol rs : model.getReservedSymbols()) {
				out.add(rs);
			}
			for (Model.ModelFunction mf : model.getModelFunctions()) {
				// The function declaration becomes the row's name, so it is also the sort key in
				// compareTo.
				out.add(new PredefinedEntry(mf, mf.getFunctionDeclaration(), mf.getDescription()));
			}
		}
		for (ASTFuncNode.PredefinedSymbolTableFunctionEntry ste : ASTFuncNode.predefinedSymbolTableFunctionEntries) {
			out.add(new PredefinedEntry(ste, ste.getFunctionDeclaration(), ste.getDescription()));
		}
		return out;
	}

	/**
	 * A predefined function presented as a read-only editable-table row.
	 *
	 * <p>It carries the name and description the table shows, delegates expression, name scope, unit and value to the
	 * wrapped function, and reports every edit switch off; every setter throws {@link UnsupportedOperationException}.
	 * The wrapped function stays available through {@link #getFunction()}.
	 */
	public static final class PredefinedEntry implements EditableSymbolTableEntry {
		private final SymbolTableFunctionEntry function;
		private final String name;
		private final String description;

		PredefinedEntry(SymbolTableFunctionEntry function, String name, String description) {
			this.function = function;
			this.name = name;
			// A null description is stored as empty, so getDescription never returns null.
			this.description = description == null ? "" : description;
		}

		public SymbolTableFunctionEntry getFunction() {
			return function;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getDescription() {
			return description;
		}

		@Override
		public NameScope getNameScope() {
			return function.getNameScope();
		}

		@Override
		public VCUnitDefinition getUnitDefinition() {
			return function.getUnitDefinition();
		}

		@Override
		public Expression getExpression() {
			return function.getExpression();
		}

		public int getIndex() {
			return function.getIndex();
		}

		public double getConstantValue() throws ExpressionException {
			return function.getConstantValue();
		}

		public boolean isConstant() throws ExpressionException {
			return function.isConstant();
		}

		@Override
		public int compareTo(SymbolTableEntry o) {
			// Orders by the shown name only, against whatever the other entry reports as its name.
			return name.compareTo(o.getName());
		}

		/** Read-only: these are VCell's, not the model's. */
		@Override
		public boolean isExpressionEditable() {
			return false;
		}

		@Override
		public boolean isUnitEditable() {
			return false;
		}

		@Override
		public boolean isNameEditable() {
			return false;
		}

		@Override
		public boolean isDescriptionEditable() {
			return false;
		}

		@Override
		public void setExpression(Expression expression) {
			// Every setter throws, which matches the edit switches above all reporting false.
			throw new UnsupportedOperationException("predefined");
		}

		@Override
		public void setUnitDefinition(VCUnitDefinition unitDefinition) {
			throw new UnsupportedOperationException("predefined");
		}

		@Override
		public void setName(String name) {
			throw new UnsupportedOperationException("predefined");
		}

		public void setDescription(String description) {
			throw new UnsupportedOperationException("predefined");
		}

		/**
		 * Listeners are dropped because nothing about the entry can change.
		 */
		@Override
		public void addPropertyChangeListener(PropertyChangeListener listener) {
		}

		@Override
		public void removePropertyChangeListener(PropertyChangeListener listener) {
		}
	}
}
