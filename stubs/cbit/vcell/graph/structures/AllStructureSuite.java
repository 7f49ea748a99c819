package cbit.vcell.graph.structures;

import cbit.vcell.model.Model;
import cbit.vcell.model.Structure;

import java.util.function.Supplier;

/**
 * Part of the plain stand-in for the diagram drawing: the structures a reaction diagram shows, here every structure
 * of the model the supplier gives at the time of asking.
 */
public class AllStructureSuite {
	private final Supplier<Model> modelSupplier;

	public AllStructureSuite(Supplier<Model> modelSupplier) {
		this.modelSupplier = modelSupplier;
	}

	public Structure[] getStructures() {
		Model model = modelSupplier.get();
		return null == model ? new Structure[0] : model.getStructures();
	}
}
