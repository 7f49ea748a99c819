/*
 * Builds the ordered rows of a model summary: a Physiology heading with counts of structures,
 * species, molecular types, observables, reactions and reaction rules, then a Pathway heading with
 * counts of pathway objects, links, and species and reactions that have at least one link. Each
 * row carries the folder class of the tab it opens, and heading rows carry a null count. A null
 * model gives an empty list.
 */
package cbit.vcell.client.desktop.biomodel;

import cbit.vcell.biomodel.BioModel;
import cbit.vcell.model.Membrane;
import cbit.vcell.model.Model;
import cbit.vcell.model.ReactionStep;
import cbit.vcell.model.SpeciesContext;
import cbit.vcell.model.Structure;

import java.util.ArrayList;
import java.util.List;

import org.calvotec.relationship.RelationshipModel;

/**
 * What the model's physiology and pathway hold, as grouped rows; each row names the tab that
 * holds it.
 */
public final class BiochemistrySummary {
	private BiochemistrySummary() {
	}

	/**
	 * @param count null on a group heading
	 */
	public record Row(String label, Integer count, boolean heading,
			DocumentEditorTreeModel.DocumentEditorTreeFolderClass opens) {
	}

	public static List<Row> of(BioModel bioModel) {
		List<Row> rows = new ArrayList<>();
		// With no model there are no rows at all, not even the headings.
		if (bioModel == null) {
			return rows;
		}
		Model model = bioModel.getModel();
		Model.RbmModelContainer rbm = model.getRbmModelContainer();
		rows.add(new Row("Physiology", null, true, DocumentEditorTreeModel.DocumentEditorTreeFolderClass.MODEL_NODE));
		int membranes = 0;
		for (Structure structure : model.getStructures()) {
			if (structure instanceof Membrane) {
				membranes++;
			}
		}
		// Any structure that is not a Membrane counts as a compartment. For example, 5 structures
		// with 2 membranes gives the label "Structures (3 compartments, 2 membranes)" with a count
		// of 5.
		int compartments = model.getStructures().length - membranes;
		rows.add(new Row("Structures (" + counted(compartments, "compartment", "compartments") + ", "
				+ counted(membranes, "membrane", "membranes") + ")", model.getStructures().length, false,
				DocumentEditorTreeModel.DocumentEditorTreeFolderClass.STRUCTURES_NODE));
		rows.add(new Row("Species", model.getSpeciesContexts().length, false,
				DocumentEditorTreeModel.DocumentEditorTreeFolderClass.SPECIES_NODE));
		rows.add(new Row("Molecules", rbm.getMolecularTypeList().size(), false,
				DocumentEditorTreeModel.DocumentEditorTreeFolderClass.MOLECULAR_TYPES_NODE));
		rows.add(new Row("Observables", rbm.getObservableList().size(), false,
				DocumentEditorTreeModel.DocumentEditorTreeFolderClass.OBSERVABLES_NODE));
		rows.add(new Row("Reactions", model.getReactionSteps().length, false,
				DocumentEditorTreeModel.DocumentEditorTreeFolderClass.REACTIONS_NODE));
		// Reactions and reaction rules both open the same reactions tab.
		rows.add(new Row("Reaction rules", rbm.getReactionRuleList().size(), false,
				DocumentEditorTreeModel.DocumentEditorTreeFolderClass.REACTIONS_NODE));
		rows.add(new Row("Pathway", null, true, DocumentEditorTreeModel.DocumentEditorTreeFolderClass.PATHWAY_NODE));
		rows.add(new Row("Pathway objects", bioModel.getPathwayModel().getBiopaxObjects().size(), false,
				DocumentEditorTreeModel.DocumentEditorTreeFolderClass.PATHWAY_OBJECTS_NODE));
		RelationshipModel relationships = bioModel.getRelationshipModel();
		// This counts every relationship object in the model, not only those tied to species or
		// reactions.
		rows.add(new Row("Links to physiology", relationships.getRelationshipObjects().size(), false,
				DocumentEditorTreeModel.DocumentEditorTreeFolderClass.PATHWAY_OBJECTS_NODE));
		int speciesOnPathway = 0;
		for (SpeciesContext species : model.getSpeciesContexts()) {
			// A species counts once, however many links it has; the reaction loop below works the
			// same way.
			if (!relationships.getRelationshipObjects(species).isEmpty()) {
				speciesOnPathway++;
			}
		}
		int reactionsOnPathway = 0;
		for (ReactionStep reaction : model.getReactionSteps()) {
			if (!relationships.getRelationshipObjects(reaction).isEmpty()) {
				reactionsOnPathway++;
			}
		}
		rows.add(new Row("Species linked to the pathway", speciesOnPathway, false,
				DocumentEditorTreeModel.DocumentEditorTreeFolderClass.SPECIES_NODE));
		rows.add(new Row("Reactions linked to the pathway", reactionsOnPathway, false,
				DocumentEditorTreeModel.DocumentEditorTreeFolderClass.REACTIONS_NODE));
		return rows;
	}

	private static String counted(int count, String one, String many) {
		// Only a count of exactly 1 takes the singular word: 1 gives "1 membrane", while 0 gives
		// "0 membranes".
		return count + " " + (count == 1 ? one : many);
	}
}
