package org.calvotec.util.importer;

/**
 * Imports pathways. Only its option type is named, by the request manager's signatures; no job here reaches it.
 */
public class PathwayImportPanel {
	/** How a pathway is imported. */
	public enum PathwayImportOption {
	}
}
