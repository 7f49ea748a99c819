/*
 * Checks the text that ApplicationMath.mathDescription writes for a small model: a variable for
 * each species, constants and functions for sizes and parameters, and one ODE for each species
 * that sums the reactions it takes part in.
 */
package cbit.vcell.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cbit.vcell.model.Feature;
import cbit.vcell.model.Kinetics;
import cbit.vcell.model.Membrane;
import cbit.vcell.model.Model;
import cbit.vcell.model.ModelUnitSystem;
import cbit.vcell.model.ReactionStep;
import cbit.vcell.model.SpeciesContext;
import cbit.vcell.parser.Expression;

import org.junit.jupiter.api.Test;

/** The math made from a BioModel's species and reactions. */
class ApplicationMathTest {

	@Test
	void oneEquationPerSpeciesSummingItsReactionsWithLocalNamesMadeUnique() throws Exception {
		Model model = new Model(ModelUnitSystem.createDefaultVCModelUnitSystem());
		Feature cell = model.addFeature("cell");
		cell.getStructureSize().setExpression(new Expression("1.5"));
		Membrane membrane = model.addMembrane("pm");
		SpeciesContext s = model.addSpeciesContext("S", cell, new Expression("10"));
		SpeciesContext p = model.addSpeciesContext("P", cell, new Expression("0"));
		// R sits on the membrane and takes part in no reaction, so it becomes a MembraneVariable
		// with Rate 0.
		SpeciesContext r = model.addSpeciesContext("R", membrane, new Expression("1"));
		model.addModelParameter("k", new Expression("2 * Km"), null);
		// The space in the reaction name becomes an underscore in the suffix added to its local
		// parameters, as in J_dimer_ize.
		ReactionStep dimerize = model.addReactionStep("dimer ize", cell);
		// Stoichiometry 2 makes S's rate -2 * J_dimer_ize, while P gains J_dimer_ize and loses
		// J_decay.
		dimerize.addReactant(s, 2);
		dimerize.addProduct(p, 1);
		dimerize.getKinetics().addKineticsParameter("J", Kinetics.ROLE_ReactionRate, new Expression("Km * S * Kmax"), null);
		dimerize.getKinetics().addKineticsParameter("Km", Kinetics.ROLE_UserDefined, new Expression("0.5"), null);
		dimerize.getKinetics().addKineticsParameter("Kmax", Kinetics.ROLE_UserDefined, new Expression("3"), null);
		ReactionStep decay = model.addReactionStep("decay", cell);
		decay.addReactant(p, 1);
		// Both reactions define a local J, and the suffixes keep J_dimer_ize and J_decay apart in
		// one namespace.
		decay.getKinetics().addKineticsParameter("J", Kinetics.ROLE_ReactionRate, new Expression("k * P * cell_size"), null);

		assertEquals("""
				VolumeVariable S
				VolumeVariable P
				MembraneVariable R
				Constant cell_size 1.5;
				Function k = 2 * Km;
				Function J_dimer_ize = Km_dimer_ize * S * Kmax_dimer_ize;
				Constant Km_dimer_ize 0.5;
				Constant Kmax_dimer_ize 3;
				Function J_decay = k * P * cell_size;
				OdeEquation S { Rate -2 * J_dimer_ize; Initial 10; }
				OdeEquation P { Rate J_dimer_ize - J_decay; Initial 0; }
				OdeEquation R { Rate 0; Initial 1; }
				""", ApplicationMath.mathDescription(model));
	}
}
