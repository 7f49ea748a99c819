/*
 * Checks that BioModel, MathModel and Geometry documents survive a trip through XmlHelper.toXML
 * and XmlHelper.fromXML, and that bad input raises XmlParseException. Documents are not compared
 * with equals. Instead, describe flattens each one into text lines covering its version, units,
 * structures, species, parameters, functions, reactions with kinetics, rule lists, applications,
 * simulations, pathway objects and links. The tests compare the lines from before and after the
 * round trip. version fills every Version field, so a field lost in the XML shows up as a
 * differing line.
 */
package cbit.vcell.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cbit.vcell.biomodel.BioModel;
import cbit.vcell.geometry.Geometry;
import cbit.vcell.mapping.SimulationContext;
import cbit.vcell.mathmodel.MathModel;
import cbit.vcell.model.Feature;
import cbit.vcell.model.FluxReaction;
import cbit.vcell.model.Kinetics;
import cbit.vcell.model.Membrane;
import cbit.vcell.model.Model;
import cbit.vcell.model.ModelUnitSystem;
import cbit.vcell.model.Parameter;
import cbit.vcell.model.ReactionStep;
import cbit.vcell.model.SpeciesContext;
import cbit.vcell.model.Structure;
import cbit.vcell.parser.Expression;
import cbit.vcell.solver.Simulation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.calvotec.pathway.BioPaxObject;
import org.calvotec.relationship.RelationshipObject;
import org.calvotec.util.Extent;
import org.calvotec.util.Origin;
import org.calvotec.util.document.BioModelChildSummary;
import org.calvotec.util.document.GroupAccessSome;
import org.calvotec.util.document.KeyValue;
import org.calvotec.util.document.User;
import org.calvotec.util.document.VCDocument;
import org.calvotec.util.document.Version;
import org.calvotec.util.document.VersionFlag;
import org.junit.jupiter.api.Test;

/**
 * Each kind of document, written to VCML and read back, has every member it had; text that is no VCML document is
 * refused.
 */
class XmlHelperTest {
	/**
	 * Each field gets a distinct value, including group access with one member and a date with a
	 * millisecond part, so the round trip must keep every one of them.
	 */
	private static Version version(String name) {
		return new Version(new KeyValue("1042"), name, new User("alice", new KeyValue("7")),
				new GroupAccessSome(new BigDecimal(55), new User[] { new User("bob", new KeyValue("8")) }),
				new BigDecimal(1001), new Date(1_700_000_000_123L), VersionFlag.Published, "saved with a note");
	}

	/**
	 * Writes the document as VCML text and parses it back; fromXML decides the type from the text,
	 * so callers cast the result.
	 */
	private static VCDocument roundTrip(VCDocument document) throws XmlParseException {
		return XmlHelper.fromXML(XmlHelper.toXML(document));
	}

	/** The members of a document as lines, so two documents compare member by member. */
	private static List<String> describe(VCDocument document) {
		List<String> out = new ArrayList<>();
		// The first line holds type, name and description. The BioModel test's description
		// contains & and <, so this line also checks escaping.
		out.add(document.getDocumentType() + " " + document.getName() + " [" + document.getDescription() + "]");
		Version v = document.getVersion();
		// The cast to GroupAccessSome and the [0] index rely on the access that version() builds.
		// The date is compared as epoch milliseconds, so losing the sub-second part is caught.
		if (v != null) {
			out.add("version " + v.getVersionKey() + " " + v.getName() + " " + v.getOwner().getName() + " "
					+ v.getOwner().getID() + " " + v.getGroupAccess().getGroupid() + " "
					+ ((GroupAccessSome) v.getGroupAccess()).getNormalGroupMembers()[0].getName() + " "
					+ v.getBranchID() + " " + v.getDate().getTime() + " " + v.getFlag() + " " + v.getAnnot());
		}
		if (document instanceof Geometry g) {
			out.add("geometry " + g.getDimension() + " " + g.getExtent() + " " + g.getOrigin());
		} else if (document instanceof MathModel m) {
			// A math model describes its geometry with this same method, so the geometry lines
			// come before the math line.
			out.addAll(describe(m.getGeometry()));
			out.add("math " + m.getMathType() + " " + m.getMathDescription());
			simulations(out, m.getSimulations());
		} else if (document instanceof BioModel b) {
			Model model = b.getModel();
			ModelUnitSystem u = model.getUnitSystem();
			out.add("units " + u.getVolumeSubstanceUnit() + " " + u.getMembraneSubstanceUnit() + " "
					+ u.getLumpedReactionSubstanceUnit() + " " + u.getVolumeUnit() + " " + u.getAreaUnit() + " "
					+ u.getLengthUnit() + " " + u.getTimeUnit());
			for (Structure s : model.getStructures()) {
				// A Membrane adds its voltage parameter; a Feature contributes only its size.
				out.add(s.getClass().getSimpleName() + " " + entry(s.getStructureSize())
						+ (s instanceof Membrane m ? " " + entry(m.getMembraneVoltage()) : ""));
			}
			for (SpeciesContext s : model.getSpeciesContexts()) {
				out.add("species " + entry(s) + " in " + s.getStructure().getName());
			}
			for (Model.ModelParameter p : model.getModelParameters()) {
				out.add("parameter " + entry(p));
			}
			for (Model.ModelFunction f : model.getModelFunctions()) {
				out.add("function " + f.getFunctionDeclaration() + " = " + f.getExpression() + " "
						+ f.getUnitDefinition() + " " + f.getDescription());
			}
			for (ReactionStep r : model.getReactionSteps()) {
				out.add(r.getClass().getSimpleName() + " " + r.getName() + " in " + r.getStructure().getName() + " "
						+ r.getReactants() + " -> " + r.getProducts());
				for (Kinetics.KineticsParameter p : r.getKinetics().getKineticsParameters()) {
					out.add("kinetics " + p.getRole() + " " + entry(p));
				}
			}
			// The rule-based lists are compared through their string form.
			out.add("rules " + model.getRbmModelContainer().getMolecularTypeList()
					+ model.getRbmModelContainer().getObservableList()
					+ model.getRbmModelContainer().getReactionRuleList());
			// Each application describes its geometry through the same recursion, then its
			// parameters and its simulations.
			for (SimulationContext a : b.getSimulationContexts()) {
				out.add("application " + a.getName() + " " + a.getApplicationType());
				out.addAll(describe(a.getGeometry()));
				for (SimulationContext.SimulationContextParameter p : a.getSimulationContextParameters()) {
					out.add("application parameter " + entry(p));
				}
				simulations(out, a.getSimulations());
			}
			for (BioPaxObject o : b.getPathwayModel().getBiopaxObjects()) {
				out.add("pathway " + o.getID() + " " + o.getType() + " " + o.getName());
			}
			for (RelationshipObject r : b.getRelationshipModel().getRelationshipObjects()) {
				// A link is compared by the class and name of its model entity and the id of its
				// pathway object. It matches only if it still joins the same named entity to the
				// same id.
				out.add("link " + r.bioModelEntityObject().getClass().getSimpleName() + " "
						+ r.bioModelEntityObject().getName() + " " + r.bioPaxObject().getID());
			}
		}
		return out;
	}

	/**
	 * String concatenation prints a null expression or unit as the text null. Such a member
	 * therefore compares equal only if it reads back null too.
	 */
	private static String entry(Parameter p) {
		return p.getName() + " = " + p.getExpression() + " [" + p.getUnitDefinition() + "] " + p.getDescription();
	}

	private static void simulations(List<String> out, Simulation[] simulations) {
		for (Simulation s : simulations) {
			// The job count is part of the line, so a simulation added with 3 jobs must read back
			// with 3.
			out.add("simulation " + s.getName() + " of " + s.getSimulationOwner().getName() + " x" + s.getJobCount());
		}
	}

	@Test
	void bioModelReadsBackMemberByMember() throws Exception {
		// The model touches every branch of describe. It has three sized structures and a membrane
		// voltage, a species without an initial value, a parameter with unit and description, and
		// a function with arguments. It also has a cytosol reaction, a flux across the membrane, a
		// molecular type, an application with geometry, parameter and simulation, and pathway
		// objects linked to two species and a reaction.
		Model model = new Model(ModelUnitSystem.createDefaultVCModelUnitSystem());
		Feature ec = model.addFeature("ec");
		Feature cyt = model.addFeature("cyt");
		Membrane pm = model.addMembrane("pm");
		ec.getStructureSize().setExpression(new Expression("5000"));
		cyt.getStructureSize().setExpression(new Expression("1000"));
		pm.getStructureSize().setExpression(new Expression("600"));
		pm.getMembraneVoltage().setExpression(new Expression("-70"));
		SpeciesContext ca = model.addSpeciesContext("Ca_cyt", cyt, new Expression("0.1"));
		SpeciesContext caEc = model.addSpeciesContext("Ca_ec", ec, new Expression("1000"));
		// B_cyt has a null initial expression, so an absent value must come back absent.
		SpeciesContext buffer = model.addSpeciesContext("B_cyt", cyt, null);
		model.addModelParameter("kon", new Expression("0.5"), model.getUnitSystem().getInstance("uM-1.s-1"))
				.setDescription("binding rate");
		model.addModelFunction("hill", new String[] { "x", "k" }, new Expression("x^2 / (k^2 + x^2)"), null,
				"Hill activation");
		ReactionStep binding = model.addReactionStep("binding", cyt);
		binding.addReactant(ca, 2);
		binding.addReactant(buffer, 1);
		binding.getKinetics().addKineticsParameter("J", Kinetics.ROLE_ReactionRate,
				new Expression("kon * Ca_cyt^2 * B_cyt - koff"), model.getUnitSystem().getInstance("uM.s-1"));
		binding.getKinetics().addKineticsParameter("koff", Kinetics.ROLE_UserDefined, new Expression("0.01"), null);
		FluxReaction influx = model.addFluxReaction("influx", pm);
		influx.addReactant(caEc, 1);
		influx.addProduct(ca, 1);
		influx.getKinetics().addKineticsParameter("J", Kinetics.ROLE_ReactionRate,
				new Expression("0.2 * hill(Ca_ec, 10) * KMOLE"), null);
		model.getRbmModelContainer().getMolecularTypeList().add("Receptor");
		BioModel bioModel = new BioModel("Calcium", model);
		bioModel.setVersion(version("Calcium"));
		// The & and < must be escaped on writing and restored on reading.
		bioModel.setDescription("Calcium entry & buffering <test>");
		SimulationContext application = new SimulationContext("cell", SimulationContext.Application.NETWORK_STOCHASTIC,
				new Geometry("compartmental", 0, new Extent(1, 1, 1), new Origin(0, 0, 0)));
		application.addSimulationContextParameter("scale", new Expression("2"), null);
		application.addSimulation("sim one", 3);
		bioModel.addSimulationContext(application);
		BioPaxObject calcium = new BioPaxObject("p1", "SmallMolecule", "calcium ion");
		BioPaxObject calbindin = new BioPaxObject("p2", "Protein", "calbindin");
		bioModel.getPathwayModel().add(calcium);
		bioModel.getPathwayModel().add(calbindin);
		bioModel.getRelationshipModel().addRelationshipObject(new RelationshipObject(ca, calcium));
		bioModel.getRelationshipModel().addRelationshipObject(new RelationshipObject(buffer, calbindin));
		bioModel.getRelationshipModel().addRelationshipObject(new RelationshipObject(binding, calbindin));

		BioModel read = (BioModel) roundTrip(bioModel);

		// Comparing lists of lines shows which member differs when the assertion fails.
		assertEquals(describe(bioModel), describe(read));
		// The summary is derived from the document that was read, so the stochastic application
		// type and the simulation name must exist after reading.
		BioModelChildSummary summary = read.createBioModelChildSummary();
		assertEquals(BioModelChildSummary.MathType.Stochastic, summary.getAppTypes()[0]);
		assertEquals("sim one", summary.getSimulationNames("cell")[0]);
	}

	@Test
	void mathModelAndGeometryReadBackMemberByMember() throws Exception {
		Geometry box = new Geometry("box", 2, new Extent(12.5, 7, 1), new Origin(-1, 0.25, 0));
		box.setVersion(version("box"));
		// The math text holds a newline and braces that must come back unchanged. The math type is
		// set explicitly, so it has to be written and read.
		MathModel mathModel = new MathModel("decay", box, "VariableDomain u\nOdeEquation u { Rate -k*u; }");
		mathModel.setDescription("first-order decay");
		mathModel.setMathType(BioModelChildSummary.MathType.Stochastic);
		mathModel.addSimulation("run", 1);
		mathModel.addSimulation("scan", 4);
		assertEquals(describe(mathModel), describe(roundTrip(mathModel)));

		// A Geometry document on its own, 3-D with a fractional extent, round-trips without any
		// model.
		Geometry geometry = new Geometry("slab", 3, new Extent(10, 20, 0.5), new Origin(0, 0, 0));
		geometry.setVersion(version("slab"));
		assertEquals(describe(geometry), describe(roundTrip(geometry)));
	}

	@Test
	void refusesTextThatIsNoDocument() {
		// Four kinds of input must be refused: text that is not XML, an unknown root element, a
		// species in a structure that does not exist, and an expression with an unclosed
		// parenthesis.
		assertThrows(XmlParseException.class, () -> XmlHelper.fromXML("not xml at all"));
		assertThrows(XmlParseException.class, () -> XmlHelper.fromXML("<Spreadsheet/>"));
		XmlParseException e = assertThrows(XmlParseException.class, () -> XmlHelper.fromXML(
				"<BioModel Name='b'><Model><Feature Name='c'/><Species Name='A' Structure='nowhere'/></Model></BioModel>"));
		// The message must name the missing structure so the bad reference can be found.
		assertTrue(e.getMessage().contains("nowhere"), e.getMessage());
		assertThrows(XmlParseException.class, () -> XmlHelper.fromXML(
				"<BioModel Name='b'><Model><Parameter Name='k' Expression='2 * (k'/></Model></BioModel>"));
	}
}
