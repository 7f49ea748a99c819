/*
 * Checks that the parameters table lists a BioModel's entries in a fixed order and that each
 * filter setting narrows the rows. sample() builds the model, onEventThread() runs Swing code on
 * the event thread and rethrows its failure, and names() reads the name column back out of a
 * table; other tests here reuse the first two.
 */
package cbit.vcell.client.desktop.biomodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cbit.vcell.biomodel.BioModel;
import cbit.vcell.geometry.Geometry;
import cbit.vcell.mapping.SimulationContext;
import cbit.vcell.model.Feature;
import cbit.vcell.model.Kinetics;
import cbit.vcell.model.Membrane;
import cbit.vcell.model.Model;
import cbit.vcell.model.ModelUnitSystem;
import cbit.vcell.model.ReactionStep;
import cbit.vcell.model.SpeciesContext;
import cbit.vcell.parser.Expression;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.calvotec.pathway.BioPaxObject;
import org.calvotec.relationship.RelationshipObject;
import org.calvotec.util.Extent;
import org.calvotec.util.Origin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The parameters view lists a BioModel's entries as the filter lets them through.
 */
class BioModelParametersTest {
	/** Two structures, two species, a global parameter and function, a reaction, two applications, two pathway objects. */
	static BioModel sample() throws Exception {
		// UnitSystemTest expects cyt to be the first structure with size 1000 and A the first
		// species at 10, so keep this order and these values.
		Model model = new Model(ModelUnitSystem.createDefaultVCModelUnitSystem());
		Feature cyt = model.addFeature("cyt");
		cyt.getStructureSize().setExpression(new Expression(1000));
		Membrane pm = model.addMembrane("pm");
		pm.getStructureSize().setExpression(new Expression(500));
		SpeciesContext a = model.addSpeciesContext("A", cyt, new Expression(10));
		SpeciesContext b = model.addSpeciesContext("B", cyt, new Expression(0));
		model.addModelParameter("k1", new Expression(3), model.getUnitSystem().getInstance("s-1"));
		// f1 has no unit and depends on k1 and A rather than being a plain number.
		model.addModelParameter("f1", new Expression("k1 * A"), null);
		ReactionStep r1 = model.addReactionStep("r1", cyt);
		r1.addReactant(a, 1);
		r1.addProduct(b, 1);
		r1.getKinetics().addKineticsParameter("kf", Kinetics.ROLE_UserDefined, new Expression(2), null);
		r1.getKinetics().addKineticsParameter("J", Kinetics.ROLE_ReactionRate, new Expression("kf * A"), null);
		BioModel bioModel = new BioModel("sample", model);
		BioPaxObject calcium = new BioPaxObject("p1", "SmallMolecule", "calcium");
		bioModel.getPathwayModel().add(calcium);
		bioModel.getPathwayModel().add(new BioPaxObject("p2", "Protein", "pump"));
		bioModel.getRelationshipModel().addRelationshipObject(new RelationshipObject(a, calcium));
		for (String name : new String[] { "app1", "app2" }) {
			SimulationContext application = new SimulationContext(name, SimulationContext.Application.NETWORK_DETERMINISTIC,
					new Geometry("compartmental", 0, new Extent(1, 1, 1), new Origin(0, 0, 0)));
			application.addSimulationContextParameter("p_" + name, new Expression(1), null);
			bioModel.addSimulationContext(application);
		}
		return bioModel;
	}

	/** Runs Swing work on the event thread, failing as the body fails. */
	static void onEventThread(Executable body) throws Throwable {
		// A one-slot array, since the lambda cannot assign a local, carries the throwable out of
		// the event thread.
		Throwable[] failure = new Throwable[1];
		// invokeAndWait blocks until the body has run, so failure[0] is settled when it returns;
		// it must not be called from the event thread itself.
		SwingUtilities.invokeAndWait(() -> {
			try {
				body.execute();
			} catch (Throwable t) {
				failure[0] = t;
			}
		});
		// Rethrown here so that a failed assertion inside Swing code fails the test instead of
		// staying on the event thread.
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	static List<String> names(TableModel table) {
		List<String> names = new ArrayList<>();
		for (int row = 0; row < table.getRowCount(); row++) {
			// Column 1 holds each row's name; rows are read in display order, so the comparisons
			// below depend on order.
			names.add((String) table.getValueAt(row, 1));
		}
		return names;
	}

	@Test
	void theFilterNarrowsByPlaceTypeAndOrigin() throws Exception {
		BioModelParametersTableModel table = new BioModelParametersTableModel();
		table.setBioModel(sample());
		// by default everything the model defines, none of VCell's own
		assertEquals(List.of("k1", "f1", "A", "B", "cyt_size", "pm_size", "Voltage_pm", "kf", "J", "p_app1", "p_app2"),
				names(table));
		// The nine switches are checked only by their results: this setting leaves f1 and J, the
		// two entries defined by expressions over other names.
		table.setFilter(new ParametersFilterButton.Filter(true, true, true, null, false, true, true, true, false));
		assertEquals(List.of("f1", "J"), names(table));
		table.setFilter(new ParametersFilterButton.Filter(true, true, true, null, true, true, false, true, false));
		assertEquals(List.of("A", "B", "cyt_size", "pm_size", "Voltage_pm", "J"), names(table));
		// Only r1's own kinetics parameters pass.
		table.setFilter(new ParametersFilterButton.Filter(false, true, false, null, true, true, true, true, true));
		assertEquals(List.of("kf", "J"), names(table));
		// This setting shows predefined names such as t, KMOLE and the built-in functions, which
		// the default view hides, and row 0's column 4 reads Preexisting.
		table.setFilter(new ParametersFilterButton.Filter(true, false, false, null, true, true, false, false, true));
		List<String> preexisting = names(table);
		assertTrue(preexisting.containsAll(List.of("t", "KMOLE", "exp(x)", "pow(x, y)")), preexisting.toString());
		assertEquals("Preexisting", table.getValueAt(0, 4));
	}
}
