package cbit.vcell.biomodel;

import cbit.vcell.model.Model;
import cbit.vcell.model.ModelUnitSystem;
import cbit.vcell.model.Parameter;
import cbit.vcell.model.Structure;
import cbit.vcell.parser.Expression;
import cbit.vcell.parser.ExpressionException;
import cbit.vcell.units.VCUnitDefinition;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;

/**
 * Unit systems for moving a BioModel to and from other conventions, and the move itself.
 */
public final class ModelUnitConverter {
	private ModelUnitConverter() {
	}

	/**
	 * The unit system SBML models can be written in: SBML has one substance unit, so species in volumes, on membranes
	 * and in lumped reactions all count in micromoles; volumes are in litres.
	 */
	public static ModelUnitSystem createSbmlModelUnitSystem() {
		return ModelUnitSystem.createVCModelUnitSystem("umol", "umol", "umol", "l", "dm2", "dm", "s");
	}

	/**
	 * Writes the model in other units, converting the values given in the model's units: the species' initial values
	 * and the structures' sizes. Nothing changes when a new unit measures another quantity than the one it replaces.
	 *
	 * @throws IllegalArgumentException saying which unit cannot be converted
	 */
	public static void changeUnitSystem(Model model, ModelUnitSystem units) {
		ModelUnitSystem old = model.getUnitSystem();
		String[] names = { "volume species substance", "membrane species substance", "lumped reaction substance",
				"volume", "area", "length", "time" };
		VCUnitDefinition[][] pairs = { { old.getVolumeSubstanceUnit(), units.getVolumeSubstanceUnit() },
				{ old.getMembraneSubstanceUnit(), units.getMembraneSubstanceUnit() },
				{ old.getLumpedReactionSubstanceUnit(), units.getLumpedReactionSubstanceUnit() },
				{ old.getVolumeUnit(), units.getVolumeUnit() }, { old.getAreaUnit(), units.getAreaUnit() },
				{ old.getLengthUnit(), units.getLengthUnit() }, { old.getTimeUnit(), units.getTimeUnit() } };
		for (int i = 0; i < pairs.length; i++) {
			try {
				pairs[i][0].getConversionFactor(pairs[i][1]);
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException("The " + names[i] + " unit can't change from " + pairs[i][0]
						+ " to " + pairs[i][1] + ": " + e.getMessage(), e);
			}
		}
		List<Parameter> values = new ArrayList<>(List.of(model.getSpeciesContexts()));
		for (Structure structure : model.getStructures()) {
			values.add(structure.getStructureSize());
		}
		List<VCUnitDefinition> before = values.stream().map(Parameter::getUnitDefinition).toList();
		model.setUnitSystem(units);
		for (int i = 0; i < values.size(); i++) {
			Parameter value = values.get(i);
			if (value.getExpression() != null) {
				value.setExpression(scaled(value.getExpression(), before.get(i).getConversionFactor(value.getUnitDefinition())));
			}
		}
	}

	/** The expression times the factor: a number stays a number, anything else is multiplied out in the text. */
	private static Expression scaled(Expression expression, double factor) {
		if (factor == 1) {
			return expression;
		}
		try {
			// rounded to the digits a double holds, so 500 um2 reads 5.0E-8 dm2 rather than 5.0000000000000004E-8
			return new Expression(new BigDecimal(expression.evaluateConstant() * factor).round(MathContext.DECIMAL64).doubleValue());
		} catch (ExpressionException notConstant) {
			try {
				return new Expression(factor + " * (" + expression.infix() + ")");
			} catch (ExpressionException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
