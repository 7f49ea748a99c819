package cbit.vcell.xml;

import cbit.vcell.biomodel.BioModel;

import java.io.File;
import java.io.IOException;

import org.calvotec.util.document.VCDocument;

/**
 * Writes and reads documents as the program's own XML (VCML), one format for the three kinds; reads SBML and
 * BioNetGen into a new BioModel, and a COMBINE archive or a SED-ML file as the model file it points to.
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

	/** The SBML or VCML model of the COMBINE archive: the one its manifest marks as master, else the first. */
	public static VCDocument omexToDocument(File archive) throws IOException, XmlParseException {
		return CombineReader.omex(archive);
	}

	/** The SBML or VCML model that the SED-ML file's first model names, read from the file beside it. */
	public static VCDocument sedmlToDocument(File sedml) throws IOException, XmlParseException {
		return CombineReader.sedml(sedml);
	}

	/** A new, unsaved BioModel of that name holding what the BioNetGen text describes. */
	public static BioModel bnglToBioModel(String name, String bngl) throws XmlParseException {
		return BnglImporter.read(name, bngl);
	}
}
