package cbit.vcell.client.desktop.biomodel;

/**
 * The search of public pathway databases, which the BioModel window does not offer; only the type of a pathway it
 * finds is named, by the pathway tools.
 */
public class BioModelEditorPathwayCommonsPanel {
	/** A public pathway found by the search. */
	public static class PathwayData {
	}
}
