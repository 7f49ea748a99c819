package org.calvotec.util.gui.exporter;

import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The kinds of file the client writes and reads documents as: its own XML (VCML), SBML, COMBINE archives, SED-ML and
 * BioNetGen.
 */
public final class FileFilters {
	/** The program's own XML. */
	public static final FileNameExtensionFilter FILE_FILTER_VCML = new FileNameExtensionFilter("VCML files (*.vcml)",
			"vcml");
	/** SBML, read into a new BioModel. */
	public static final FileNameExtensionFilter FILE_FILTER_SBML = new FileNameExtensionFilter(
			"SBML files (*.sbml, *.xml)", "sbml", "xml");
	/** A COMBINE archive, read as the model file it holds. */
	public static final FileNameExtensionFilter FILE_FILTER_OMEX = new FileNameExtensionFilter(
			"COMBINE archives (*.omex)", "omex");
	/** SED-ML, read as the model file it names. */
	public static final FileNameExtensionFilter FILE_FILTER_SEDML = new FileNameExtensionFilter(
			"SED-ML files (*.sedml)", "sedml");
	/** BioNetGen language, read into a new BioModel. */
	public static final FileNameExtensionFilter FILE_FILTER_BNGL = new FileNameExtensionFilter(
			"BioNetGen files (*.bngl)", "bngl");

	private FileFilters() {
	}
}
