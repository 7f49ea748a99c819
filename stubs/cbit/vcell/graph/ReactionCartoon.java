package cbit.vcell.graph;

import cbit.gui.graph.GraphModel;
import cbit.gui.graph.Shape;
import cbit.vcell.graph.structures.AllStructureSuite;
import cbit.vcell.model.Model;
import cbit.vcell.model.ReactionStep;
import cbit.vcell.model.SpeciesContext;
import cbit.vcell.model.Structure;

import java.awt.Color;

/**
 * A plain stand-in for the diagram drawing: a model's reaction diagram as a grid with one column per structure of the
 * structure suite, holding the structure, then its species, then its reactions, each a labelled box.
 */
public abstract class ReactionCartoon extends GraphModel {
	private static final Color STRUCTURE_FILL = new Color(0xC8DCF0);
	private static final Color SPECIES_FILL = new Color(0xD8F0C8);
	private static final Color REACTION_FILL = new Color(0xF5E0B8);

	private AllStructureSuite structureSuite = null;
	private Model model = null;

	public void setStructureSuite(AllStructureSuite structureSuite) {
		this.structureSuite = structureSuite;
	}

	public void setModel(Model model) {
		this.model = model;
		refreshAll();
	}

	@Override
	public void refreshAll() {
		clearShapes();
		if (null == model || null == structureSuite) {
			return;
		}
		Structure[] structures = structureSuite.getStructures();
		for (int column = 0; column < structures.length; column++) {
			Structure structure = structures[column];
			addShape(new Shape(structure, structure.getName(), STRUCTURE_FILL), column, 0);
			int row = 1;
			for (SpeciesContext species : model.getSpeciesContexts()) {
				if (species.getStructure() == structure) {
					addShape(new Shape(species, species.getName(), SPECIES_FILL), column, row++);
				}
			}
			for (ReactionStep reaction : model.getReactionSteps()) {
				if (reaction.getStructure() == structure) {
					addShape(new Shape(reaction, reaction.getName(), REACTION_FILL), column, row++);
				}
			}
		}
	}
}
