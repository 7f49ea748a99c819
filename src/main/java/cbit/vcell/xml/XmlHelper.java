package cbit.vcell.xml;

import cbit.vcell.biomodel.BioModel;

import org.calvotec.util.document.VCDocument;

/**
 * Writes and reads documents as the program's own XML (VCML), one format for the three kinds, and reads SBML into a
 * new BioModel.
 */
public final class XmlHelper {
	private XmlHelper() {
	}

	/** The document as VCML text, with its name, version record and annotation. */
	public static String toXML(VCDocument document) {
		return VcmlWriter.write(document);
	}

	/** The BioModel, MathModel or Geometry that the VCML text holds. */
	public static VCDocument fromXML(String xml) throws XmlParseException {
		return VcmlReader.read(xml);
	}

	/** A new, unsaved BioModel holding what the SBML text describes. */
	public static BioModel sbmlToBioModel(String sbmlText) throws XmlParseException {
		return SbmlImporter.read(sbmlText);
	}
}
