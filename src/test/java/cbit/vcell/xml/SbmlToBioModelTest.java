/*
 * Checks that an SBML level 3 text converts through XmlHelper.sbmlToBioModel into a BioModel whose
 * name, unit system, structures, species, global parameter and reaction match the text. It also
 * checks that input without an SBML root raises XmlParseException. The first test reads the
 * resulting Model by array index. Those indexes assume that structures, species, parameters and
 * kinetics parameters come back in the order the SBML declares them.
 */
package cbit.vcell.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cbit.vcell.biomodel.BioModel;
import cbit.vcell.model.Feature;
import cbit.vcell.model.Kinetics;
import cbit.vcell.model.Membrane;
import cbit.vcell.model.Model;
import cbit.vcell.model.ReactionStep;
import cbit.vcell.model.SpeciesContext;

import org.junit.jupiter.api.Test;

/**
 * SBML reads into the BioModel it describes.
 */
class SbmlToBioModelTest {
	/**
	 * A small model that exercises each conversion rule once. It has a 3-D compartment of size
	 * 1e-12 and a 2-D one, and species given by concentration, by amount, and by amount with
	 * hasOnlySubstanceUnits set. It also has a global rate constant with a per-second unit, and a
	 * reaction whose kinetic law multiplies by the compartment and uses the local parameter kf.
	 */
	private static final String SBML = """
			<?xml version="1.0" encoding="UTF-8"?>
			<sbml xmlns="http://www.sbml.org/sbml/level3/version1/core" level="3" version="1">
			  <model id="toy" name="Toy model" substanceUnits="umole" timeUnits="second" volumeUnits="litre">
			    <listOfUnitDefinitions>
			      <unitDefinition id="umole"><listOfUnits>
			        <unit kind="mole" exponent="1" scale="-6" multiplier="1"/></listOfUnits></unitDefinition>
			      <unitDefinition id="per_second"><listOfUnits>
			        <unit kind="second" exponent="-1" scale="0" multiplier="1"/></listOfUnits></unitDefinition>
			    </listOfUnitDefinitions>
			    <listOfCompartments>
			      <compartment id="cell" spatialDimensions="3" size="1e-12" constant="true"/>
			      <compartment id="pm" spatialDimensions="2" size="5" constant="true"/>
			    </listOfCompartments>
			    <listOfSpecies>
			      <species id="S1" compartment="cell" initialConcentration="10" hasOnlySubstanceUnits="false"
			          boundaryCondition="false" constant="false"/>
			      <species id="S2" compartment="cell" initialAmount="0.5" hasOnlySubstanceUnits="false"
			          boundaryCondition="false" constant="false"/>
			      <species id="S3" compartment="cell" initialAmount="3" hasOnlySubstanceUnits="true"
			          boundaryCondition="false" constant="false"/>
			    </listOfSpecies>
			    <listOfParameters>
			      <parameter id="k1" value="0.3" units="per_second" constant="true"/>
			    </listOfParameters>
			    <listOfReactions>
			      <reaction id="dimerize" reversible="false" fast="false">
			        <listOfReactants><speciesReference species="S1" stoichiometry="2" constant="true"/></listOfReactants>
			        <listOfProducts><speciesReference species="S2" stoichiometry="1" constant="true"/></listOfProducts>
			        <kineticLaw>
			          <math xmlns="http://www.w3.org/1998/Math/MathML">
			            <apply><times/><ci>cell</ci><ci>k1</ci><ci>kf</ci>
			              <apply><power/><ci>S1</ci><cn type="integer">2</cn></apply></apply>
			          </math>
			          <listOfLocalParameters><localParameter id="kf" value="2"/></listOfLocalParameters>
			        </kineticLaw>
			      </reaction>
			    </listOfReactions>
			  </model>
			</sbml>
			""";

	@Test
	void readsCompartmentsSpeciesParametersReactionsAndUnits() throws Exception {
		// Conversion is the only step; every assertion below reads the BioModel it returns and
		// that BioModel's Model.
		BioModel bioModel = XmlHelper.sbmlToBioModel(SBML);
		Model model = bioModel.getModel();

		assertEquals("Toy model", bioModel.getName());
		// The substance unit, mole scaled by 10^-6, is expected as umol for both volume and
		// membrane substance, and litre as l.
		assertEquals("umol", model.getUnitSystem().getVolumeSubstanceUnit().getSymbol());
		assertEquals("umol", model.getUnitSystem().getMembraneSubstanceUnit().getSymbol());
		assertEquals("l", model.getUnitSystem().getVolumeUnit().getSymbol());
		assertEquals("s", model.getUnitSystem().getTimeUnit().getSymbol());
		// The SBML declares no area unit, yet the area symbol is expected to be um2.
		assertEquals("um2", model.getUnitSystem().getAreaUnit().getSymbol());

		// spatialDimensions picks the structure kind: cell, with 3, becomes a Feature and pm, with
		// 2, a Membrane; each keeps its size as a constant expression.
		assertInstanceOf(Feature.class, model.getStructures()[0]);
		assertInstanceOf(Membrane.class, model.getStructures()[1]);
		assertEquals(1e-12, model.getStructures()[0].getStructureSize().getExpression().evaluateConstant());
		assertEquals(5, model.getStructures()[1].getStructureSize().getExpression().evaluateConstant());

		SpeciesContext[] species = model.getSpeciesContexts();
		assertEquals("S1", species[0].getName());
		assertEquals(10, species[0].getExpression().evaluateConstant());
		// S2 is an amount of 0.5 in a compartment of size 1e-12, without hasOnlySubstanceUnits, so
		// it is stored as a concentration: 0.5 / 1e-12 = 0.5e12.
		assertEquals(0.5e12, species[1].getExpression().evaluateConstant(), "amount over compartment size");
		// S3 sets hasOnlySubstanceUnits, so its amount of 3 is kept as it is.
		assertEquals(3, species[2].getExpression().evaluateConstant(), "only substance units: the amount");
		// A species concentration unit is substance over volume, here umol per litre.
		assertEquals("umol.l-1", species[0].getUnitDefinition().getSymbol());

		Model.ModelParameter k1 = model.getModelParameters()[0];
		assertEquals("k1", k1.getName());
		assertEquals(0.3, k1.getExpression().evaluateConstant());
		assertEquals("s-1", k1.getUnitDefinition().getSymbol());

		ReactionStep reaction = model.getReactionSteps()[0];
		assertEquals("dimerize", reaction.getName());
		// The reaction names no compartment, yet its structure is expected to be cell, where its
		// species live.
		assertEquals("cell", reaction.getStructure().getName());
		// The check relies on Participant equality over species context and stoichiometry; S1
		// enters with stoichiometry 2.
		assertEquals(new ReactionStep.Participant(species[0], 2), reaction.getReactants().get(0));
		assertEquals(new ReactionStep.Participant(species[1], 1), reaction.getProducts().get(0));
		Kinetics.KineticsParameter[] kinetics = reaction.getKinetics().getKineticsParameters();
		assertEquals(Kinetics.ROLE_ReactionRate, kinetics[0].getRole());
		// The reaction rate comes first, and the compartment reference cell appears in it as
		// cell_size. Spaces are stripped so the check does not depend on how infix() spaces its
		// operators.
		assertEquals("cell_size*k1*kf*S1^2", kinetics[0].getExpression().infix().replace(" ", ""));
		// The local parameter kf follows as a user-defined kinetics parameter with value 2.
		assertEquals("kf", kinetics[1].getName());
		assertEquals(Kinetics.ROLE_UserDefined, kinetics[1].getRole());
		assertEquals(2, kinetics[1].getExpression().evaluateConstant());
	}

	@Test
	void refusesTextThatIsNoSbml() {
		// Both well-formed XML with another root and text with no markup must fail with
		// XmlParseException specifically.
		assertThrows(XmlParseException.class, () -> XmlHelper.sbmlToBioModel("<html><body/></html>"));
		assertThrows(XmlParseException.class, () -> XmlHelper.sbmlToBioModel("no markup"));
	}
}
