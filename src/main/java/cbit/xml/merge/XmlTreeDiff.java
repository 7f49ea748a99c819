package cbit.xml.merge;

import cbit.vcell.xml.XmlHelper;
import cbit.vcell.xml.XmlParseException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.calvotec.util.document.VCDocument;
import org.calvotec.util.document.Version;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The differences between two documents' XML trees, as one merged tree of {@link DiffNode}s: every element of either
 * document, with its attributes and text, marked as the same in both, added in the newer, removed from the older, or
 * (attributes and text) changed. The two roots are always matched. Among siblings, an element that is the only one of
 * its tag in both documents is matched with its counterpart whatever its name; otherwise elements are matched by tag
 * and name (their {@code Name} or, lacking one, {@code ID} attribute), and elements with neither by tag and order.
 */
public class XmlTreeDiff {

	/** How a node of the merged tree differs between the older and the newer document. */
	public enum Change {
		SAME, ADDED, REMOVED, CHANGED
	}

	/** An element, attribute or element text of either document, with how it changed. */
	public static final class DiffNode {
		private final String name;
		private final Change change;
		private final String oldValue;
		private final String newValue;
		private final boolean element;
		private final List<DiffNode> children = new ArrayList<>();

		private DiffNode(DiffNode parent, String name, boolean element, Change change, String oldValue,
				String newValue) {
			this.name = name;
			this.element = element;
			this.change = change;
			this.oldValue = oldValue;
			this.newValue = newValue;
			if (null != parent) {
				parent.children.add(this);
			}
		}

		/** An element's tag with its name in quotes, an attribute's name, or "text" for an element's text. */
		public String getName() {
			return name;
		}

		public Change getChange() {
			return change;
		}

		/** An element's attributes, its text, then its child elements; none for an attribute or text. */
		public List<DiffNode> getChildren() {
			return children;
		}

		/** Whether this node or any below it differs. */
		public boolean hasDifferences() {
			return Change.SAME != change || children.stream().anyMatch(DiffNode::hasDifferences);
		}

		/** The name, with an attribute's or text's value, both values where it changed. */
		@Override
		public String toString() {
			if (element) {
				return name;
			}
			return name + ": " + switch (change) {
				case CHANGED -> oldValue + " \u2192 " + newValue;
				case REMOVED -> oldValue;
				default -> newValue;
			};
		}
	}

	private final DiffNode root;

	private XmlTreeDiff(Element oldRoot, Element newRoot) {
		root = new DiffNode(null, label(newRoot), true, Change.SAME, null, null);
		compare(root, oldRoot, newRoot);
	}

	/**
	 * Compares the contents of two documents: their XML leaving out each document's own version record (key, date,
	 * owner, permissions), so two saved versions holding the same model have no differences.
	 */
	public static XmlTreeDiff compareDocuments(VCDocument oldDocument, VCDocument newDocument) {
		try {
			return compareXML(contents(oldDocument), contents(newDocument));
		} catch (XmlParseException e) {
			throw new IllegalStateException("The document's own XML could not be read back", e);
		}
	}

	/** Compares two XML texts. */
	public static XmlTreeDiff compareXML(String oldXml, String newXml) throws XmlParseException {
		return new XmlTreeDiff(parse(oldXml), parse(newXml));
	}

	/** The merged tree, rooted at the two documents' roots. */
	public DiffNode getRoot() {
		return root;
	}

	/**
	 * Every difference in document order: each added or removed element once (not its contents), and each added,
	 * removed or changed attribute or text. Empty when the two trees are the same.
	 */
	public List<DiffNode> getDifferences() {
		List<DiffNode> differences = new ArrayList<>();
		collect(root, differences);
		return differences;
	}

	private static void collect(DiffNode node, List<DiffNode> differences) {
		if (Change.SAME != node.change) {
			differences.add(node);
			return;
		}
		for (DiffNode child : node.children) {
			collect(child, differences);
		}
	}

	private static String contents(VCDocument document) {
		Version version = document.getVersion();
		document.setVersion(null);
		try {
			return XmlHelper.toXML(document);
		} finally {
			document.setVersion(version);
		}
	}

	private static Element parse(String xml) throws XmlParseException {
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler());
			return builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new XmlParseException("not readable XML: " + e.getMessage(), e);
		}
	}

	/** Adds to the node of two matched elements their attributes, text and children, compared. */
	private static void compare(DiffNode node, Element oldElement, Element newElement) {
		Map<String, String> oldAttributes = attributes(oldElement);
		Map<String, String> newAttributes = attributes(newElement);
		TreeSet<String> names = new TreeSet<>(oldAttributes.keySet());
		names.addAll(newAttributes.keySet());
		for (String name : names) {
			value(node, name, oldAttributes.get(name), newAttributes.get(name));
		}
		value(node, "text", text(oldElement), text(newElement));

		Map<String, Element> oldChildren = keyedChildren(oldElement, newElement);
		Map<String, Element> newChildren = keyedChildren(newElement, oldElement);
		for (Map.Entry<String, Element> entry : newChildren.entrySet()) {
			Element oldChild = oldChildren.get(entry.getKey());
			if (null == oldChild) {
				whole(node, entry.getValue(), Change.ADDED);
			} else {
				compare(new DiffNode(node, label(entry.getValue()), true, Change.SAME, null, null), oldChild,
						entry.getValue());
			}
		}
		for (Map.Entry<String, Element> entry : oldChildren.entrySet()) {
			if (!newChildren.containsKey(entry.getKey())) {
				whole(node, entry.getValue(), Change.REMOVED);
			}
		}
	}

	/** An attribute or text, if either document has it. */
	private static void value(DiffNode parent, String name, String oldValue, String newValue) {
		if (null == oldValue && null == newValue) {
			return;
		}
		Change change = null == oldValue ? Change.ADDED : null == newValue ? Change.REMOVED
				: oldValue.equals(newValue) ? Change.SAME : Change.CHANGED;
		new DiffNode(parent, name, false, change, oldValue, newValue);
	}

	/** An element only one document has, with everything in it, all marked with the same change. */
	private static void whole(DiffNode parent, Element element, Change change) {
		DiffNode node = new DiffNode(parent, label(element), true, change, null, null);
		attributes(element).forEach((name, value) -> new DiffNode(node, name, false, change,
				Change.REMOVED == change ? value : null, Change.ADDED == change ? value : null));
		String text = text(element);
		if (null != text) {
			new DiffNode(node, "text", false, change, Change.REMOVED == change ? text : null,
					Change.ADDED == change ? text : null);
		}
		for (Element child : children(element)) {
			whole(node, child, change);
		}
	}

	/**
	 * The element's child elements by the key they are matched on: the tag alone for the only one of its tag here
	 * and in the other element; else the tag and name; else the tag and the order among its unnamed siblings.
	 */
	private static Map<String, Element> keyedChildren(Element element, Element other) {
		Map<String, Integer> otherTags = tagCounts(children(other));
		List<Element> children = children(element);
		Map<String, Integer> tags = tagCounts(children);
		Map<String, Integer> unnamed = new HashMap<>();
		Map<String, Element> keyed = new LinkedHashMap<>();
		for (Element child : children) {
			String tag = child.getTagName();
			String name = name(child);
			String key;
			if (1 == tags.get(tag) && 1 == otherTags.getOrDefault(tag, 0)) {
				key = tag;
			} else if (null != name) {
				key = tag + " \"" + name + "\"";
			} else {
				key = tag + " #" + unnamed.merge(tag, 1, Integer::sum);
			}
			// A repeated name keeps the first; the later ones are told apart by order
			if (keyed.containsKey(key)) {
				key = key + " #" + unnamed.merge(key, 1, Integer::sum);
			}
			keyed.put(key, child);
		}
		return keyed;
	}

	private static Map<String, Integer> tagCounts(List<Element> elements) {
		Map<String, Integer> counts = new HashMap<>();
		for (Element element : elements) {
			counts.merge(element.getTagName(), 1, Integer::sum);
		}
		return counts;
	}

	private static List<Element> children(Element parent) {
		List<Element> children = new ArrayList<>();
		for (Node node = parent.getFirstChild(); null != node; node = node.getNextSibling()) {
			if (node instanceof Element element) {
				children.add(element);
			}
		}
		return children;
	}

	private static Map<String, String> attributes(Element element) {
		Map<String, String> attributes = new TreeMap<>();
		NamedNodeMap map = element.getAttributes();
		for (int i = 0; i < map.getLength(); i++) {
			attributes.put(map.item(i).getNodeName(), map.item(i).getNodeValue());
		}
		return attributes;
	}

	/** The element's own text, trimmed, or null when it has none (whitespace between elements is not text). */
	private static String text(Element element) {
		StringBuilder text = new StringBuilder();
		for (Node node = element.getFirstChild(); null != node; node = node.getNextSibling()) {
			if (Node.TEXT_NODE == node.getNodeType() || Node.CDATA_SECTION_NODE == node.getNodeType()) {
				text.append(node.getNodeValue());
			}
		}
		String trimmed = text.toString().strip();
		return trimmed.isEmpty() ? null : trimmed;
	}

	private static String name(Element element) {
		return element.hasAttribute("Name") ? element.getAttribute("Name")
				: element.hasAttribute("ID") ? element.getAttribute("ID") : null;
	}

	private static String label(Element element) {
		String name = name(element);
		return null == name ? element.getTagName() : element.getTagName() + " \"" + name + "\"";
	}
}
