package cbit.vcell.model;

import cbit.vcell.parser.Expression;
import cbit.vcell.parser.ExpressionException;
import cbit.vcell.parser.NameScope;
import cbit.vcell.parser.SymbolTableFunctionEntry;
import cbit.vcell.units.VCUnitDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * A BioModel's physiology: its structures, species and reactions, its global parameters and functions, the reserved
 * symbols every model has, the names of its rule-based parts, and the unit system it is written in.
 */
public class Model {
	/** What a reserved symbol stands for. */
	public enum ReservedSymbolRole {
		TIME, X, Y, Z, FARADAY_CONSTANT, FARADAY_CONSTANT_NMOLE, N_PMOLE, GAS_CONSTANT, KMOLE
	}

	/** A symbol every model has: time, the space coordinates and the physical constants. */
	public class ReservedSymbol extends Parameter {
		private final ReservedSymbolRole role;

		private ReservedSymbol(ReservedSymbolRole role, String name, String description, Expression expression,
				VCUnitDefinition unit) {
			super(name, expression, unit);
			this.role = role;
			setDescription(description);
		}

		public ReservedSymbolRole getRole() {
			return role;
		}

		@Override
		public NameScope getNameScope() {
			return nameScope;
		}
	}

	/** A global parameter, or a global function of other symbols, that the user declared. */
	public class ModelParameter extends Parameter {
		private ModelParameter(String name, Expression expression, VCUnitDefinition unit) {
			super(name, expression, unit);
		}

		@Override
		public NameScope getNameScope() {
			return nameScope;
		}
	}

	/** A function of the model that expressions may call with arguments, such as {@code hill(x, k, n)}. */
	public class ModelFunction implements SymbolTableFunctionEntry {
		private final String name;
		private final String[] arguments;
		private final Expression expression;
		private final VCUnitDefinition unit;
		private final String description;

		private ModelFunction(String name, String[] arguments, Expression expression, VCUnitDefinition unit,
				String description) {
			this.name = name;
			this.arguments = arguments;
			this.expression = expression;
			this.unit = unit;
			this.description = description == null ? "" : description;
		}

		@Override
		public String getName() {
			return name;
		}

		public String[] getArguments() {
			return arguments.clone();
		}

		public String getFunctionDeclaration() {
			return name + "(" + String.join(", ", arguments) + ")";
		}

		public String getDescription() {
			return description;
		}

		@Override
		public Expression getExpression() {
			return expression;
		}

		@Override
		public VCUnitDefinition getUnitDefinition() {
			return unit;
		}

		@Override
		public NameScope getNameScope() {
			return nameScope;
		}

		@Override
		public int getIndex() {
			return modelFunctions.indexOf(this);
		}

		/** The value of a function whose expression holds no symbols, such as one of no arguments. */
		@Override
		public double getConstantValue() throws ExpressionException {
			return expression.evaluateConstant();
		}

		@Override
		public boolean isConstant() {
			try {
				expression.evaluateConstant();
				return true;
			} catch (ExpressionException e) {
				return false;
			}
		}
	}

	/** The names of the model's rule-based parts: molecular types, observables and reaction rules. */
	public class RbmModelContainer {
		private final List<String> molecularTypeList = new ArrayList<>();
		private final List<String> observableList = new ArrayList<>();
		private final List<String> reactionRuleList = new ArrayList<>();

		public List<String> getMolecularTypeList() {
			return molecularTypeList;
		}

		public List<String> getObservableList() {
			return observableList;
		}

		public List<String> getReactionRuleList() {
			return reactionRuleList;
		}

		/** True when the model has no rule-based part. */
		public boolean isEmpty() {
			return molecularTypeList.isEmpty() && observableList.isEmpty() && reactionRuleList.isEmpty();
		}
	}

	private final NameScope nameScope = () -> "Global";
	private ModelUnitSystem unitSystem;
	private final List<Structure> structures = new ArrayList<>();
	private final List<SpeciesContext> speciesContexts = new ArrayList<>();
	private final List<ReactionStep> reactionSteps = new ArrayList<>();
	private final List<ModelParameter> modelParameters = new ArrayList<>();
	private final List<ModelFunction> modelFunctions = new ArrayList<>();
	private final List<ReservedSymbol> reservedSymbols = new ArrayList<>();
	private final RbmModelContainer rbmModelContainer = new RbmModelContainer();

	public Model(ModelUnitSystem unitSystem) {
		this.unitSystem = unitSystem;
		reserve(ReservedSymbolRole.TIME, "t", "time", null, unitSystem.getTimeUnit());
		reserve(ReservedSymbolRole.X, "x", "x coordinate", null, unitSystem.getLengthUnit());
		reserve(ReservedSymbolRole.Y, "y", "y coordinate", null, unitSystem.getLengthUnit());
		reserve(ReservedSymbolRole.Z, "z", "z coordinate", null, unitSystem.getLengthUnit());
		// Avogadro's number 6.02214076e23 per mole, the elementary charge 1.602176634e-19 C and the Boltzmann
		// constant 1.380649e-23 J/K, all exact in SI.
		reserve(ReservedSymbolRole.FARADAY_CONSTANT, "F", "Faraday constant", "6.02214076e23 * 1.602176634e-19",
				unitSystem.getInstance("C.mol-1"));
		reserve(ReservedSymbolRole.FARADAY_CONSTANT_NMOLE, "F_nmol", "Faraday constant per nanomole",
				"6.02214076e14 * 1.602176634e-19", unitSystem.getInstance("C.nmol-1"));
		reserve(ReservedSymbolRole.N_PMOLE, "N_pmol", "Avogadro's number per picomole", "6.02214076e11",
				unitSystem.getInstance("molecules.pmol-1"));
		// J = V.C, so R in mV.C.K-1.mol-1 is a thousand times its SI value.
		reserve(ReservedSymbolRole.GAS_CONSTANT, "R", "gas constant", "6.02214076e23 * 1.380649e-23 * 1000",
				unitSystem.getInstance("mV.C.K-1.mol-1"));
		// 1 uM.um3 = 1e-6 mol/l * 1e-15 l = 1e-21 mol.
		reserve(ReservedSymbolRole.KMOLE, "KMOLE", "molecules to uM.um3", "1 / (6.02214076e23 * 1e-21)",
				unitSystem.getInstance("uM.um3.molecules-1"));
	}

	private void reserve(ReservedSymbolRole role, String name, String description, String expression,
			VCUnitDefinition unit) {
		try {
			reservedSymbols.add(new ReservedSymbol(role, name, description,
					expression == null ? null : new Expression(expression), unit));
		} catch (ExpressionException e) {
			throw new IllegalStateException(e);
		}
	}

	public ModelUnitSystem getUnitSystem() {
		return unitSystem;
	}

	/**
	 * Writes the model in other units: species and structure sizes take their units from it, time and the space
	 * coordinates take its time and length units. Converting the values is the caller's part
	 * ({@link cbit.vcell.biomodel.ModelUnitConverter}).
	 */
	public void setUnitSystem(ModelUnitSystem unitSystem) {
		this.unitSystem = unitSystem;
		for (ReservedSymbol symbol : reservedSymbols) {
			switch (symbol.getRole()) {
				case TIME -> symbol.setUnitDefinition(unitSystem.getTimeUnit());
				case X, Y, Z -> symbol.setUnitDefinition(unitSystem.getLengthUnit());
				default -> {
				}
			}
		}
	}

	/** The scope of the model's global symbols. */
	public NameScope getNameScope() {
		return nameScope;
	}

	public Structure[] getStructures() {
		return structures.toArray(new Structure[0]);
	}

	public SpeciesContext[] getSpeciesContexts() {
		return speciesContexts.toArray(new SpeciesContext[0]);
	}

	public ReactionStep[] getReactionSteps() {
		return reactionSteps.toArray(new ReactionStep[0]);
	}

	public ModelParameter[] getModelParameters() {
		return modelParameters.toArray(new ModelParameter[0]);
	}

	public ModelFunction[] getModelFunctions() {
		return modelFunctions.toArray(new ModelFunction[0]);
	}

	public ReservedSymbol[] getReservedSymbols() {
		return reservedSymbols.toArray(new ReservedSymbol[0]);
	}

	/** The reserved symbol of that role. */
	public ReservedSymbol getReservedSymbolByRole(ReservedSymbolRole role) {
		for (ReservedSymbol symbol : reservedSymbols) {
			if (symbol.getRole() == role) {
				return symbol;
			}
		}
		return null;
	}

	public RbmModelContainer getRbmModelContainer() {
		return rbmModelContainer;
	}

	/** A new compartment. */
	public Feature addFeature(String name) {
		Feature feature = new Feature(this, name);
		structures.add(feature);
		return feature;
	}

	public Membrane addMembrane(String name) {
		Membrane membrane = new Membrane(this, name);
		structures.add(membrane);
		return membrane;
	}

	/** @param initialValue the amount the species starts with, in its structure's concentration unit */
	public SpeciesContext addSpeciesContext(String name, Structure structure, Expression initialValue) {
		SpeciesContext speciesContext = new SpeciesContext(this, name, structure, initialValue);
		speciesContexts.add(speciesContext);
		return speciesContext;
	}

	/** A reaction within one structure. */
	public ReactionStep addReactionStep(String name, Structure structure) {
		ReactionStep reaction = new ReactionStep(name, structure);
		reactionSteps.add(reaction);
		return reaction;
	}

	/** A flux of species across a membrane. */
	public FluxReaction addFluxReaction(String name, Membrane membrane) {
		FluxReaction reaction = new FluxReaction(name, membrane);
		reactionSteps.add(reaction);
		return reaction;
	}

	public ModelParameter addModelParameter(String name, Expression expression, VCUnitDefinition unit) {
		ModelParameter parameter = new ModelParameter(name, expression, unit);
		modelParameters.add(parameter);
		return parameter;
	}

	public ModelFunction addModelFunction(String name, String[] arguments, Expression expression,
			VCUnitDefinition unit, String description) {
		ModelFunction function = new ModelFunction(name, arguments.clone(), expression, unit, description);
		modelFunctions.add(function);
		return function;
	}
}
