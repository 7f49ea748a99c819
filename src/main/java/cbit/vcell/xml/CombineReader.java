package cbit.vcell.xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.calvotec.util.document.VCDocument;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the model file that a COMBINE archive or a SED-ML file points to. A COMBINE archive is a ZIP file whose
 * {@code manifest.xml} lists its entries with their formats; it gives the SBML or VCML entry marked as master, else
 * its first SBML or VCML entry. A SED-ML file gives the model that its first {@code <model>} names by
 * {@code source}, a file beside it, read as SBML or VCML by the model's {@code language}.
 */
final class CombineReader {
	private CombineReader() {
	}

	static VCDocument omex(File archive) throws IOException, XmlParseException {
		try (ZipFile zip = new ZipFile(archive)) {
			ZipEntry manifest = zip.getEntry("manifest.xml");
			if (manifest == null) {
				throw new XmlParseException("the COMBINE archive holds no manifest.xml", null);
			}
			List<Element> models = new ArrayList<>();
			for (Element content : elements(zip.getInputStream(manifest), "content")) {
				if (content.getAttribute("format").matches(".*(sbml|vcml).*")) {
					models.add(content);
				}
			}
			Element chosen = models.stream().filter(content -> "true".equals(content.getAttribute("master")))
					.findFirst().orElse(models.isEmpty() ? null : models.get(0));
			ZipEntry entry = chosen == null ? null
					: zip.getEntry(chosen.getAttribute("location").replaceFirst("^\\./", ""));
			if (entry == null) {
				throw new XmlParseException("the COMBINE archive holds no SBML or VCML model that its manifest lists", null);
			}
			return model(new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8),
					chosen.getAttribute("format"));
		}
	}

	static VCDocument sedml(File sedml) throws IOException, XmlParseException {
		List<Element> models = elements(Files.newInputStream(sedml.toPath()), "model");
		if (models.isEmpty()) {
			throw new XmlParseException("the SED-ML file names no model", null);
		}
		return model(Files.readString(sedml.toPath().resolveSibling(models.get(0).getAttribute("source")),
				StandardCharsets.UTF_8), models.get(0).getAttribute("language"));
	}

	/** The SBML or VCML text as a document, by the format or language that names its kind. */
	private static VCDocument model(String text, String kind) throws XmlParseException {
		if (kind.contains("vcml")) {
			return XmlHelper.fromXML(text);
		}
		if (kind.contains("sbml")) {
			return XmlHelper.sbmlToBioModel(text);
		}
		throw new XmlParseException("the model is neither SBML nor VCML: \"" + kind + "\"", null);
	}

	/** The XML's elements of that local name, in any namespace, in document order. */
	private static List<Element> elements(InputStream xml, String name) throws IOException, XmlParseException {
		try (xml) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler());
			NodeList nodes = builder.parse(xml).getElementsByTagNameNS("*", name);
			List<Element> found = new ArrayList<>();
			for (int i = 0; i < nodes.getLength(); i++) {
				found.add((Element) nodes.item(i));
			}
			return found;
		} catch (ParserConfigurationException | SAXException e) {
			throw new XmlParseException("not readable XML: " + e.getMessage(), e);
		}
	}
}
