package cbit.vcell.xml;

import org.calvotec.util.document.VCDocument;

/**
 * Writes and reads documents as the program's own XML (VCML), one format for the three kinds.
 * (Shell: the document-model issue writes it.)
 */
public final class XmlHelper {
	private XmlHelper() {
	}

	/** The document as VCML text, with its name, version record and annotation. */
	public static String toXML(VCDocument document) {
		throw new UnsupportedOperationException();
	}

	/** The BioModel, MathModel or Geometry that the VCML text holds. */
	public static VCDocument fromXML(String xml) throws XmlParseException {
		throw new UnsupportedOperationException();
	}
}
