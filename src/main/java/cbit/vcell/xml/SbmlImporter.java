/*
 * Turns SBML text into a BioModel in two stages: `read` parses the text with JSBML, and `bioModel`
 * builds the VCell model from the parsed tree. Any parse, expression, runtime or unit-token
 * failure is reported as an XmlParseException. `bioModel` first fixes the unit system, using
 * `modelUnit` and `symbol` to turn SBML unit ids into unit symbols. It then adds compartments,
 * species, global parameters and reactions in that order, because species look up compartments by
 * id and reactions look up both. `sizes` rewrites compartment names inside each cloned kinetic-law
 * tree before the formula becomes the rate.
 */
package cbit.vcell.xml;

import cbit.vcell.biomodel.BioModel;
import cbit.vcell.model.Kinetics;
import cbit.vcell.model.ModelUnitSystem;
import cbit.vcell.model.ReactionStep;
import cbit.vcell.model.SpeciesContext;
import cbit.vcell.model.Structure;
import cbit.vcell.parser.Expression;
import cbit.vcell.parser.ExpressionException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.sbml.jsbml.ASTNode;
import org.sbml.jsbml.Compartment;
import org.sbml.jsbml.KineticLaw;
import org.sbml.jsbml.LocalParameter;
import org.sbml.jsbml.Model;
import org.sbml.jsbml.Reaction;
import org.sbml.jsbml.SBMLDocument;
import org.sbml.jsbml.SBMLReader;
import org.sbml.jsbml.Species;
import org.sbml.jsbml.SpeciesReference;
import org.sbml.jsbml.Unit;
import org.sbml.jsbml.UnitDefinition;

import ucar.units_vcell.TokenMgrError;

/**
 * Reads an SBML model into a new BioModel: compartments (two-dimensional ones as membranes) with their sizes, species
 * with their initial concentrations (an initial amount over its compartment's size, unless the species has only
 * substance units), global parameters, reactions with their stoichiometry and kinetic law (its formula as the rate J,
 * a compartment in it as its structure's size, its local parameters as user-defined parameters), and the model's units
 * where SBML gives them in units this program writes. SBML ids become the names.
 */
final class SbmlImporter {
	private static final Logger logger = LogManager.getLogger(SbmlImporter.class);
	/**
	 * Maps an SBML power-of-ten scale to its SI prefix letter, for example -3 to "m". Any other
	 * scale, such as 1 or -18, makes `symbol` give up on the whole definition.
	 */
	private static final Map<Integer, String> PREFIXES = Map.ofEntries(Map.entry(-15, "f"), Map.entry(-12, "p"),
			Map.entry(-9, "n"), Map.entry(-6, "u"), Map.entry(-3, "m"), Map.entry(-2, "c"), Map.entry(-1, "d"),
			Map.entry(0, ""), Map.entry(3, "k"), Map.entry(6, "M"), Map.entry(9, "G"));
	/**
	 * Symbols for the SBML base kinds this importer can name. KILOGRAM and DIMENSIONLESS are
	 * handled in `symbol` itself, and any other kind maps to null, which rejects the definition.
	 */
	private static final Map<Unit.Kind, String> KINDS = Map.ofEntries(Map.entry(Unit.Kind.METRE, "m"),
			Map.entry(Unit.Kind.METER, "m"), Map.entry(Unit.Kind.LITRE, "l"), Map.entry(Unit.Kind.LITER, "l"),
			Map.entry(Unit.Kind.SECOND, "s"), Map.entry(Unit.Kind.MOLE, "mol"), Map.entry(Unit.Kind.ITEM, "molecules"),
			Map.entry(Unit.Kind.GRAM, "g"), Map.entry(Unit.Kind.KELVIN, "K"), Map.entry(Unit.Kind.COULOMB, "C"),
			Map.entry(Unit.Kind.VOLT, "V"), Map.entry(Unit.Kind.AMPERE, "A"), Map.entry(Unit.Kind.JOULE, "J"),
			Map.entry(Unit.Kind.HERTZ, "Hz"));

	/**
	 * All unit-definition lookups in `symbol` and `modelUnit` go through this parsed model.
	 */
	private final Model sbml;

	private SbmlImporter(Model sbml) {
		this.sbml = sbml;
	}

	/**
	 * Every XMLStreamException, ExpressionException, RuntimeException or TokenMgrError raised
	 * while reading or building becomes an XmlParseException that keeps the original as its cause;
	 * TokenMgrError is listed separately because it is an Error, not a RuntimeException.
	 */
	static BioModel read(String sbmlText) throws XmlParseException {
		try {
			SBMLDocument document = SBMLReader.read(sbmlText);
			// A document without a model element parses without error but has no model, so this
			// check comes before `bioModel` dereferences it.
			if (document.getModel() == null) {
				throw new XmlParseException("the SBML document holds no model", null);
			}
			return new SbmlImporter(document.getModel()).bioModel();
		} catch (XMLStreamException | ExpressionException | RuntimeException | TokenMgrError e) {
			throw new XmlParseException("not readable SBML: " + e.getMessage(), e);
		}
	}

	/**
	 * The unit an SBML unit id names, in this program's symbols, or null when it is not given or has no such symbol.
	 */
	private String symbol(String unitId) {
		if (unitId == null || unitId.isEmpty()) {
			return null;
		}
		UnitDefinition definition = sbml.getUnitDefinition(unitId);
		// When no unit definition has this id, the id may name a base kind directly, compared
		// case-insensitively with the enum name: "second" gives "s". "kilogram" is not in KINDS
		// and so gives null.
		if (definition == null) {
			for (Map.Entry<Unit.Kind, String> kind : KINDS.entrySet()) {
				if (kind.getKey().name().equalsIgnoreCase(unitId)) {
					return kind.getValue();
				}
			}
			return unitId.equals("dimensionless") ? "1" : null;
		}
		// Joins one factor per unit with ".". For example, mole at scale -3 with exponent 1, then
		// litre at scale 0 with exponent -1, traces to "mmol" and then "mmol.l-1".
		StringBuilder out = new StringBuilder();
		for (Unit unit : definition.getListOfUnits()) {
			int scale = unit.getScale();
			String kind = KINDS.get(unit.getKind());
			// KINDS has no kilogram entry, so kilogram is written as gram with the scale raised by
			// 3. Scale 0 gives "kg", and scale -3 becomes 0, giving "g".
			if (unit.getKind() == Unit.Kind.KILOGRAM) {
				kind = "g";
				scale += 3;
			}
			// Dimensionless factors add nothing to the symbol; a definition made only of them
			// leaves the builder empty and yields "1" below.
			if (unit.getKind() == Unit.Kind.DIMENSIONLESS) {
				continue;
			}
			double exponent = unit.getExponent();
			// Any factor with no symbol, no prefix for its scale, a multiplier other than 1 or a
			// fractional exponent, such as 0.5, rejects the whole definition rather than returning
			// a partial symbol.
			if (kind == null || !PREFIXES.containsKey(scale) || unit.getMultiplier() != 1 || exponent != Math.rint(exponent)) {
				logger.info("SBML unit " + unitId + " left out: it has no symbol here");
				return null;
			}
			// The cast to int is exact because the exponent was checked to be whole. Exponent 1
			// adds nothing, and exponent 2 on metre gives "m2".
			out.append(out.length() == 0 ? "" : ".").append(PREFIXES.get(scale)).append(kind)
					.append(exponent == 1 ? "" : Integer.toString((int) exponent));
		}
		return out.length() == 0 ? "1" : out.toString();
	}

	/** The model's unit given by SBML (or by the level 2 unit definition of that role), else the default one. */
	private String modelUnit(String given, String level2Id, String fallback) {
		// The model's own unit attribute wins. Otherwise the reserved unit definition, such as
		// "substance", is used only if the model defines it, and with neither `symbol` receives
		// null and the fallback applies.
		String symbol = symbol(given != null && !given.isEmpty() ? given
				: sbml.getUnitDefinition(level2Id) != null ? level2Id : null);
		return symbol == null ? fallback : symbol;
	}

	private BioModel bioModel() throws ExpressionException, XmlParseException {
		ModelUnitSystem defaults = ModelUnitSystem.createDefaultVCModelUnitSystem();
		// With no substance unit given, the three substance units each keep their own default. A
		// given one is used for volume, membrane and lumped-reaction substance alike.
		String substance = modelUnit(sbml.getSubstanceUnits(), "substance", null);
		ModelUnitSystem units = ModelUnitSystem.createVCModelUnitSystem(
				substance == null ? defaults.getVolumeSubstanceUnit().getSymbol() : substance,
				substance == null ? defaults.getMembraneSubstanceUnit().getSymbol() : substance,
				substance == null ? defaults.getLumpedReactionSubstanceUnit().getSymbol() : substance,
				modelUnit(sbml.getVolumeUnits(), "volume", defaults.getVolumeUnit().getSymbol()),
				modelUnit(sbml.getAreaUnits(), "area", defaults.getAreaUnit().getSymbol()),
				modelUnit(sbml.getLengthUnits(), "length", defaults.getLengthUnit().getSymbol()),
				modelUnit(sbml.getTimeUnits(), "time", defaults.getTimeUnit().getSymbol()));
		// Fully qualified because the name Model here refers to the imported JSBML class.
		cbit.vcell.model.Model model = new cbit.vcell.model.Model(units);
		// Filled from compartment ids; used to place species and reactions and to rewrite
		// compartment names in kinetic laws.
		Map<String, Structure> structures = new HashMap<>();
		for (Compartment compartment : sbml.getListOfCompartments()) {
			// Only a spatial dimension of exactly 2 gives a membrane; unset, 0, 1 or 3 dimensions
			// give a feature.
			Structure structure = compartment.isSetSpatialDimensions() && compartment.getSpatialDimensions() == 2
					? model.addMembrane(compartment.getId()) : model.addFeature(compartment.getId());
			if (compartment.isSetSize()) {
				structure.getStructureSize().setExpression(new Expression(compartment.getSize()));
			}
			structures.put(compartment.getId(), structure);
		}
		Map<String, SpeciesContext> species = new HashMap<>();
		for (Species sbmlSpecies : sbml.getListOfSpecies()) {
			Structure structure = VcmlReader.found(structures, sbmlSpecies.getCompartment(), "compartment");
			// Concentration is used first, then amount, else null. An amount of 10 in a
			// compartment of size 2 gives 5.0 unless the species has only substance units. A size
			// of 0 yields Infinity, since this is double division.
			Expression initial = sbmlSpecies.isSetInitialConcentration()
					? new Expression(sbmlSpecies.getInitialConcentration())
					: !sbmlSpecies.isSetInitialAmount() ? null
					: sbmlSpecies.getHasOnlySubstanceUnits() ? new Expression(sbmlSpecies.getInitialAmount())
					: new Expression(sbmlSpecies.getInitialAmount() / sbmlSpecies.getCompartmentInstance().getSize());
			species.put(sbmlSpecies.getId(), model.addSpeciesContext(sbmlSpecies.getId(), structure, initial));
		}
		for (org.sbml.jsbml.Parameter parameter : sbml.getListOfParameters()) {
			String unit = symbol(parameter.getUnits());
			model.addModelParameter(parameter.getId(),
					parameter.isSetValue() ? new Expression(parameter.getValue()) : null,
					unit == null ? null : units.getInstance(unit));
		}
		for (Reaction sbmlReaction : sbml.getListOfReactions()) {
			// Used only to choose a structure when the reaction names no compartment: the
			// reactants, or the products when there are no reactants.
			List<SpeciesReference> participants = sbmlReaction.getListOfReactants().isEmpty()
					? sbmlReaction.getListOfProducts() : sbmlReaction.getListOfReactants();
			// The structure is the reaction's compartment, else the first participant's species'
			// structure, else the model's first structure. With no compartments at all that index
			// fails, and `read` reports the failure as an XmlParseException.
			Structure structure = sbmlReaction.isSetCompartment()
					? VcmlReader.found(structures, sbmlReaction.getCompartment(), "compartment")
					: participants.isEmpty() ? model.getStructures()[0]
					: VcmlReader.found(species, participants.get(0).getSpecies(), "species").getStructure();
			ReactionStep reaction = model.addReactionStep(sbmlReaction.getId(), structure);
			for (SpeciesReference reactant : sbmlReaction.getListOfReactants()) {
				reaction.addReactant(VcmlReader.found(species, reactant.getSpecies(), "species"),
						stoichiometry(reactant));
			}
			for (SpeciesReference product : sbmlReaction.getListOfProducts()) {
				reaction.addProduct(VcmlReader.found(species, product.getSpecies(), "species"),
						stoichiometry(product));
			}
			// A reaction with no kinetic law, or a law without math, gets neither a rate J nor
			// local parameters.
			KineticLaw law = sbmlReaction.getKineticLaw();
			if (law != null && law.isSetMath()) {
				// Cloned so that the renaming in `sizes` leaves the parsed SBML tree unchanged.
				ASTNode math = law.getMath().clone();
				sizes(math, structures);
				// The AST is rendered as infix text and reparsed as an Expression; a parse failure
				// propagates to `read`.
				reaction.getKinetics().addKineticsParameter("J", Kinetics.ROLE_ReactionRate,
						new Expression(math.toFormula()), null);
				for (LocalParameter parameter : law.getListOfLocalParameters()) {
					String unit = symbol(parameter.getUnits());
					reaction.getKinetics().addKineticsParameter(parameter.getId(), Kinetics.ROLE_UserDefined,
							parameter.isSetValue() ? new Expression(parameter.getValue()) : null,
							unit == null ? null : units.getInstance(unit));
				}
			}
		}
		return new BioModel(sbml.isSetName() ? sbml.getName() : sbml.getId(), model);
	}

	/** Names each compartment in the math by its structure's size, as SBML's math names a compartment for its size. */
	private static void sizes(ASTNode math, Map<String, Structure> structures) {
		// Only name nodes that match a compartment id are renamed, so a law such as k*S*cyt keeps
		// k and S and refers to cyt's size parameter. The recursion visits every node.
		if (math.isName() && structures.containsKey(math.getName())) {
			math.setName(structures.get(math.getName()).getStructureSize().getName());
		}
		math.getChildren().forEach(child -> sizes(child, structures));
	}

	private static int stoichiometry(SpeciesReference reference) {
		// Rounds to the nearest integer, so 1.5 becomes 2 and 0.4 becomes 0; an unset
		// stoichiometry counts as 1.
		return reference.isSetStoichiometry() ? (int) Math.round(reference.getStoichiometry()) : 1;
	}
}
