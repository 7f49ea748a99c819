package cbit.vcell.graph;

/**
 * A plain stand-in for the diagram drawing: the reaction diagram of a model of reactions, drawn as
 * {@link ReactionCartoon} draws it.
 */
public class ReactionCartoonFull extends ReactionCartoon {
}
