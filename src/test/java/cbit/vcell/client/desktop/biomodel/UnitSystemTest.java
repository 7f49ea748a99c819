/*
 * Checks that picking a unit system in UnitSystemChooserPanel converts the model or, when the
 * callback refuses, leaves both model and choice unchanged, and that UnitSystemLibrary keeps
 * user-added systems in its Store. memory() is a Store holding one string in a field, so two
 * libraries built on the same store behave like one run followed by the next.
 */
package cbit.vcell.client.desktop.biomodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cbit.vcell.biomodel.ModelUnitConverter;
import cbit.vcell.model.Model;
import cbit.vcell.model.ModelUnitSystem;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Changing a model's unit system converts its values or is refused; user-added systems are kept in the library's store.
 */
class UnitSystemTest {
	static UnitSystemLibrary.Store memory() {
		return new UnitSystemLibrary.Store() {
			// read() returns null until write() has been called, and each write replaces the whole
			// text.
			private String text = null;

			@Override
			public String read() {
				return text;
			}

			@Override
			public void write(String text) {
				this.text = text;
			}
		};
	}

	@Test
	void choosingAnotherSystemConvertsTheModelAndAnUnconvertibleOneIsRefused() throws Throwable {
		Model model = BioModelParametersTest.sample().getModel();
		UnitSystemLibrary library = new UnitSystemLibrary(memory());
		// Its length unit is s, a time unit, so converting into it has to fail; it sits at index 2
		// after the two built-in systems.
		library.add("Lengths in seconds",
				ModelUnitSystem.createVCModelUnitSystem("umol", "umol", "umol", "l", "dm2", "s", "s"));
		String[] refusal = new String[1];
		BioModelParametersTest.onEventThread(() -> {
			// The callback converts the model and reports success, or keeps the converter's
			// message and returns false to refuse the choice.
			UnitSystemChooserPanel chooser = new UnitSystemChooserPanel(library, units -> {
				try {
					ModelUnitConverter.changeUnitSystem(model, units);
					return true;
				} catch (IllegalArgumentException e) {
					refusal[0] = e.getMessage();
					return false;
				}
			});
			chooser.setModelUnits(model.getUnitSystem());
			// Index 1 is the SBML-compatible system. A keeps 10 in umol.l-1, while the sizes scale
			// by 1e-15 and 1e-10: 1000 becomes 1.0E-12 and 500 becomes 5.0E-8.
			chooser.getComboBox().setSelectedIndex(1);
			assertTrue(model.getUnitSystem().compareEqual(ModelUnitConverter.createSbmlModelUnitSystem()));
			assertEquals("10.0", model.getSpeciesContexts()[0].getExpression().infix());
			assertEquals("umol.l-1", model.getSpeciesContexts()[0].getUnitDefinition().getSymbol());
			assertEquals("1.0E-12", model.getStructures()[0].getStructureSize().getExpression().infix());
			assertEquals("5.0E-8", model.getStructures()[1].getStructureSize().getExpression().infix());
			assertEquals("dm", model.getReservedSymbolByRole(Model.ReservedSymbolRole.X).getUnitDefinition().getSymbol());

			// Gives the chooser the model's current units before the refused pick, after which the
			// choice must fall back to SBML_COMPATIBLE.
			chooser.setModelUnits(model.getUnitSystem());
			chooser.getComboBox().setSelectedIndex(2);
			assertEquals("The length unit can't change from dm to s: dm and s measure different quantities", refusal[0]);
			assertTrue(model.getUnitSystem().compareEqual(ModelUnitConverter.createSbmlModelUnitSystem()));
			assertEquals(UnitSystemLibrary.SBML_COMPATIBLE, chooser.getChosen().name());
		});
	}

	@Test
	void addedSystemsAreThereAfterARestartAndDeletedOnesAreNot() {
		UnitSystemLibrary.Store store = memory();
		UnitSystemLibrary before = new UnitSystemLibrary(store);
		ModelUnitSystem millimetres = ModelUnitSystem.createVCModelUnitSystem("uM.mm3", "molecules", "molecules",
				"mm3", "mm2", "mm", "s");
		before.add("Millimetres", millimetres);
		before.add("Minutes", ModelUnitSystem.createVCModelUnitSystem("uM.um3", "molecules", "molecules", "um3", "um2",
				"um", "min"));
		before.remove(before.find("Minutes"));
		// A second library on the same store reads back Millimetres behind the two built-ins, but
		// not Minutes, which was removed.
		UnitSystemLibrary after = new UnitSystemLibrary(store);
		assertEquals(List.of(UnitSystemLibrary.VCELL_DEFAULT, UnitSystemLibrary.SBML_COMPATIBLE, "Millimetres"),
				after.getAll().stream().map(UnitSystemLibrary.NamedUnitSystem::name).toList());
		assertEquals("Millimetres", after.findWithUnits(millimetres).name());
	}
}
