package cbit.vcell.mapping;

import cbit.vcell.biomodel.BioModel;
import cbit.vcell.mathmodel.MathModel;
import cbit.vcell.model.Kinetics;
import cbit.vcell.model.Membrane;
import cbit.vcell.model.Model;
import cbit.vcell.model.ReactionStep;
import cbit.vcell.model.SpeciesContext;
import cbit.vcell.model.Structure;
import cbit.vcell.parser.Expression;
import cbit.vcell.parser.ExpressionException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.calvotec.util.document.BioModelChildSummary;

/**
 * The math of a BioModel application, the plainest real one for its species and reactions: one ordinary
 * differential equation per species, whose rate is the sum of the rates of the reactions it takes part in, each
 * times its stoichiometry (negative for a reactant), with the species' initial value. A reaction's rate is its rate
 * parameter's expression; its other parameters become constants (or functions when they are not constant), each
 * named after the reaction ({@code Km} of {@code enzyme} becomes {@code Km_enzyme}) since reactions share names
 * for their parameters. The model's own parameters and functions keep their names, as do the structure sizes the
 * model gives ({@code nucleus_size}), which rates may name. Rates are taken as written, in the species' own units:
 * no unit conversions or diffusion enter, and the application's kind (deterministic, stochastic, rule-based) only
 * labels the math.
 */
public final class ApplicationMath {
	private ApplicationMath() {
	}

	/** A new MathModel with the application's math on the application's geometry, named after both. */
	public static MathModel createMathModel(BioModel bioModel, SimulationContext application) {
		MathModel mathModel = new MathModel(bioModel.getName() + " " + application.getName(), application.getGeometry(),
				mathDescription(bioModel.getModel()));
		mathModel.setMathType(mathType(application.getApplicationType()));
		return mathModel;
	}

	/** The kind of math an application of the type makes. */
	public static BioModelChildSummary.MathType mathType(SimulationContext.Application type) {
		return switch (type) {
			case NETWORK_DETERMINISTIC -> BioModelChildSummary.MathType.Deterministic;
			case NETWORK_STOCHASTIC -> BioModelChildSummary.MathType.Stochastic;
			case RULE_BASED_STOCHASTIC -> BioModelChildSummary.MathType.RuleBased;
			case SPRINGSALAD -> BioModelChildSummary.MathType.SpringSaLaD;
		};
	}

	/** The math description text of the model's species and reactions. */
	public static String mathDescription(Model model) {
		StringBuilder math = new StringBuilder();
		for (SpeciesContext species : model.getSpeciesContexts()) {
			math.append(species.getStructure() instanceof Membrane ? "MembraneVariable " : "VolumeVariable ")
					.append(species.getName()).append('\n');
		}
		for (Structure structure : model.getStructures()) {
			Expression size = structure.getStructureSize().getExpression();
			declare(math, structure.getStructureSize().getName(), null == size ? null : size.infix());
		}
		for (Model.ModelParameter parameter : model.getModelParameters()) {
			declare(math, parameter.getName(), null == parameter.getExpression() ? null : parameter.getExpression().infix());
		}
		for (Model.ModelFunction function : model.getModelFunctions()) {
			math.append("Function ").append(function.getFunctionDeclaration()).append(" = ")
					.append(function.getExpression().infix()).append(";\n");
		}
		for (ReactionStep reaction : model.getReactionSteps()) {
			for (Kinetics.KineticsParameter parameter : reaction.getKinetics().getKineticsParameters()) {
				declare(math, local(parameter.getName(), reaction), localized(parameter.getExpression(), reaction));
			}
		}
		for (SpeciesContext species : model.getSpeciesContexts()) {
			StringBuilder rate = new StringBuilder();
			for (ReactionStep reaction : model.getReactionSteps()) {
				String reactionRate = rateName(reaction);
				if (null == reactionRate) {
					continue;
				}
				for (ReactionStep.Participant reactant : reaction.getReactants()) {
					if (reactant.speciesContext() == species) {
						rate.append(" - ").append(term(reactant.stoichiometry(), reactionRate));
					}
				}
				for (ReactionStep.Participant product : reaction.getProducts()) {
					if (product.speciesContext() == species) {
						rate.append(" + ").append(term(product.stoichiometry(), reactionRate));
					}
				}
			}
			String sum = rate.length() == 0 ? "0" : rate.toString().trim();
			math.append("OdeEquation ").append(species.getName()).append(" { Rate ")
					.append(sum.startsWith("+ ") ? sum.substring(2) : sum.replaceFirst("^- ", "-"))
					.append("; Initial ").append(null == species.getExpression() ? "0" : species.getExpression().infix())
					.append("; }\n");
		}
		return math.toString();
	}

	/** A constant when the expression holds no symbols, else a function; nothing for a parameter with no value. */
	private static void declare(StringBuilder math, String name, String infix) {
		if (null == infix) {
			return;
		}
		try {
			new Expression(infix).evaluateConstant();
			math.append("Constant ").append(name).append(' ').append(infix).append(";\n");
		} catch (ExpressionException e) {
			math.append("Function ").append(name).append(" = ").append(infix).append(";\n");
		}
	}

	private static String term(int stoichiometry, String rate) {
		return stoichiometry == 1 ? rate : stoichiometry + " * " + rate;
	}

	/** The math name of the reaction's rate parameter, or null when the reaction has none. */
	private static String rateName(ReactionStep reaction) {
		for (Kinetics.KineticsParameter parameter : reaction.getKinetics().getKineticsParameters()) {
			if (parameter.getRole() == Kinetics.ROLE_ReactionRate) {
				return local(parameter.getName(), reaction);
			}
		}
		return null;
	}

	private static String local(String name, ReactionStep reaction) {
		return name + "_" + reaction.getName().replaceAll("\\W", "_");
	}

	/** The expression with the reaction's parameter names replaced by their math names, in one pass. */
	private static String localized(Expression expression, ReactionStep reaction) {
		if (null == expression) {
			return null;
		}
		StringBuilder names = new StringBuilder();
		for (Kinetics.KineticsParameter parameter : reaction.getKinetics().getKineticsParameters()) {
			names.append(names.length() == 0 ? "" : "|").append(Pattern.quote(parameter.getName()));
		}
		Matcher matcher = Pattern.compile("(?<![\\w.])(" + names + ")(?![\\w.])").matcher(expression.infix());
		StringBuilder localized = new StringBuilder();
		while (matcher.find()) {
			matcher.appendReplacement(localized, Matcher.quoteReplacement(local(matcher.group(1), reaction)));
		}
		return matcher.appendTail(localized).toString();
	}
}
