package cbit.vcell.graph;

/**
 * A plain stand-in for the diagram drawing: the reaction diagram of a rule-based model, drawn as
 * {@link ReactionCartoon} draws it.
 */
public class ReactionCartoonMolecule extends ReactionCartoon {
}
