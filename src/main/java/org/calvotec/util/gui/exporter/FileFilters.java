package org.calvotec.util.gui.exporter;

import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The kinds of file the client writes and reads documents as: its own XML (VCML) and SBML.
 */
public final class FileFilters {
	/** The program's own XML. */
	public static final FileNameExtensionFilter FILE_FILTER_VCML = new FileNameExtensionFilter("VCML files (*.vcml)",
			"vcml");
	/** SBML, read into a new BioModel. */
	public static final FileNameExtensionFilter FILE_FILTER_SBML = new FileNameExtensionFilter(
			"SBML files (*.sbml, *.xml)", "sbml", "xml");

	private FileFilters() {
	}
}
