/*
 * Parses VCML with DOM and dispatches on the root tag to build a BioModel, MathModel or Geometry.
 * One reader is created per document, and its maps from name to structure, species and reaction
 * fill up as model children are read in document order. References therefore resolve only to
 * elements read earlier: a Species must follow its structure, and a Reaction its species. The unit
 * system is read before any other model child and then governs every Unit attribute. Any parse,
 * expression, runtime or unit-token failure surfaces as an XmlParseException.
 */
package cbit.vcell.xml;

import cbit.vcell.biomodel.BioModel;
import cbit.vcell.geometry.Geometry;
import cbit.vcell.mapping.SimulationContext;
import cbit.vcell.mathmodel.MathModel;
import cbit.vcell.model.BioModelEntityObject;
import cbit.vcell.model.Membrane;
import cbit.vcell.model.Model;
import cbit.vcell.model.ModelUnitSystem;
import cbit.vcell.model.Parameter;
import cbit.vcell.model.ReactionStep;
import cbit.vcell.model.SpeciesContext;
import cbit.vcell.model.Structure;
import cbit.vcell.parser.Expression;
import cbit.vcell.parser.ExpressionException;
import cbit.vcell.solver.SimulationOwner;
import cbit.vcell.units.VCUnitDefinition;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.calvotec.pathway.BioPaxObject;
import org.calvotec.relationship.RelationshipObject;
import org.calvotec.util.Extent;
import org.calvotec.util.Origin;
import org.calvotec.util.document.BioModelChildSummary;
import org.calvotec.util.document.GroupAccess;
import org.calvotec.util.document.GroupAccessSome;
import org.calvotec.util.document.KeyValue;
import org.calvotec.util.document.User;
import org.calvotec.util.document.VCDocument;
import org.calvotec.util.document.Version;
import org.calvotec.util.document.VersionFlag;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import ucar.units_vcell.TokenMgrError;

/**
 * Reads the VCML that {@link VcmlWriter} writes back into a BioModel, MathModel or Geometry.
 */
final class VcmlReader {
	/**
	 * Filled by Feature and Membrane elements and read by Species and reaction elements; a later
	 * element with the same name replaces the earlier map entry.
	 */
	private final Map<String, Structure> structures = new HashMap<>();
	private final Map<String, SpeciesContext> species = new HashMap<>();
	/**
	 * Kept only so that pathway Relationship elements can find reactions by name after the whole
	 * model is read.
	 */
	private final Map<String, ReactionStep> reactions = new HashMap<>();
	/**
	 * Stays the default unless the Model has a UnitSystem child. `unit` reads this field, so it
	 * must be set before any parameter is built, which `bioModel` ensures.
	 */
	private ModelUnitSystem units = ModelUnitSystem.createDefaultVCModelUnitSystem();

	private VcmlReader() {
	}

	static VCDocument read(String xml) throws XmlParseException {
		Element root;
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// DefaultHandler ignores warnings and recoverable errors and throws on fatal ones,
			// which the catch below turns into an XmlParseException.
			builder.setErrorHandler(new DefaultHandler());
			root = builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new XmlParseException("not readable XML: " + e.getMessage(), e);
		}
		VcmlReader reader = new VcmlReader();
		try {
			// Root tags other than these three are rejected; nested Geometry elements are reached
			// only through `mathModel` and `bioModel`.
			return switch (root.getTagName()) {
				case "BioModel" -> reader.bioModel(root);
				case "MathModel" -> reader.mathModel(root);
				case "Geometry" -> reader.geometry(root);
				default -> throw new XmlParseException("not a VCML document: <" + root.getTagName() + ">", null);
			};
		} catch (ExpressionException | RuntimeException | TokenMgrError e) {
			throw new XmlParseException("not a readable VCML document: " + e.getMessage(), e);
		}
	}

	/**
	 * Looks at direct children only, in document order, skipping text and comment nodes; a null
	 * tag matches every element child.
	 */
	private static List<Element> children(Element parent, String tag) {
		List<Element> found = new ArrayList<>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element element && (tag == null || element.getTagName().equals(tag))) {
				found.add(element);
			}
		}
		return found;
	}

	private static Element child(Element parent, String tag) {
		List<Element> found = children(parent, tag);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * DOM returns "" for a missing attribute, so `hasAttribute` is needed to tell absent, which
	 * gives null, from empty.
	 */
	private static String attribute(Element element, String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	private static Expression expression(Element element, String name) throws ExpressionException {
		String text = attribute(element, name);
		return text == null ? null : new Expression(text);
	}

	/**
	 * The symbol is resolved against the current `units`; an absent Unit attribute leaves the unit
	 * null.
	 */
	private VCUnitDefinition unit(Element element) {
		String symbol = attribute(element, "Unit");
		return symbol == null ? null : units.getInstance(symbol);
	}

	/**
	 * Shared with SbmlImporter. A name that is missing or null fails here with a message such as:
	 * no species named "S1".
	 */
	static <T> T found(Map<String, T> map, String name, String what) throws XmlParseException {
		T value = map.get(name);
		if (value == null) {
			throw new XmlParseException("no " + what + " named \"" + name + "\"", null);
		}
		return value;
	}

	private static void description(Parameter parameter, Element element) {
		parameter.setDescription(attribute(element, "Description"));
	}

	/** The version record, or null when the document holds none. */
	private static Version version(Element root) {
		Element element = child(root, "Version");
		if (element == null) {
			return null;
		}
		String key = attribute(element, "Key");
		String owner = attribute(element, "Owner");
		String ownerKey = attribute(element, "OwnerKey");
		String branch = attribute(element, "BranchId");
		String groupId = attribute(element, "GroupId");
		String flag = attribute(element, "Flag");
		String date = attribute(element, "Date");
		Element annotation = child(element, "Annotation");
		GroupAccess access = null;
		if (groupId != null) {
			List<Element> memberElements = children(element, "Member");
			User[] members = new User[memberElements.size()];
			for (int i = 0; i < members.length; i++) {
				String memberKey = attribute(memberElements.get(i), "Key");
				members[i] = new User(attribute(memberElements.get(i), "Name"),
						memberKey == null ? null : new KeyValue(memberKey));
			}
			access = members.length > 0 ? new GroupAccessSome(new BigDecimal(groupId), members)
					: new GroupAccess(new BigDecimal(groupId));
		}
		return new Version(key == null ? null : new KeyValue(key), attribute(element, "Name"),
				owner == null ? null : new User(owner, ownerKey == null ? null : new KeyValue(ownerKey)), access,
				branch == null ? null : new BigDecimal(branch), date == null ? null : new Date(Long.parseLong(date)),
				flag == null ? null : VersionFlag.valueOf(flag), annotation == null ? null : annotation.getTextContent());
	}

	private static String annotation(Element root) {
		Element annotation = child(root, "Annotation");
		// An absent Annotation gives "", matching the writer, which omits an empty description.
		return annotation == null ? "" : annotation.getTextContent();
	}

	private static double[] triple(String text) {
		// Splits on runs of whitespace after trimming, so " 10 20 1 " gives {10, 20, 1}. Extra
		// values are ignored, and fewer than three fail with an index error.
		String[] parts = text.trim().split("\\s+");
		return new double[] { Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), Double.parseDouble(parts[2]) };
	}

	/**
	 * Serves both root Geometry documents and the Geometry nested in a MathModel or an
	 * application.
	 */
	private Geometry geometry(Element root) {
		double[] extent = triple(attribute(root, "Extent"));
		double[] origin = triple(attribute(root, "Origin"));
		Geometry geometry = new Geometry(attribute(root, "Name"), Integer.parseInt(attribute(root, "Dimension")),
				new Extent(extent[0], extent[1], extent[2]), new Origin(origin[0], origin[1], origin[2]));
		geometry.setVersion(version(root));
		geometry.setDescription(annotation(root));
		return geometry;
	}

	private static void simulations(Element parent, SimulationOwner owner) {
		for (Element element : children(parent, "Simulation")) {
			// Jobs is required; a missing or non-numeric value throws NumberFormatException.
			int jobs = Integer.parseInt(attribute(element, "Jobs"));
			if (owner instanceof MathModel mathModel) {
				mathModel.addSimulation(attribute(element, "Name"), jobs);
			} else {
				((SimulationContext) owner).addSimulation(attribute(element, "Name"), jobs);
			}
		}
	}

	private MathModel mathModel(Element root) throws XmlParseException {
		Element geometry = child(root, "Geometry");
		Element math = child(root, "MathDescription");
		if (geometry == null) {
			throw new XmlParseException("the MathModel has no geometry", null);
		}
		// A missing MathDescription gives an empty math text, while a missing Geometry is rejected
		// above.
		MathModel mathModel = new MathModel(attribute(root, "Name"), geometry(geometry),
				math == null ? "" : math.getTextContent());
		mathModel.setVersion(version(root));
		mathModel.setDescription(annotation(root));
		// MathType must be the exact name of an enum constant; an absent one passes null to
		// valueOf, which throws.
		mathModel.setMathType(BioModelChildSummary.MathType.valueOf(attribute(root, "MathType")));
		simulations(root, mathModel);
		return mathModel;
	}

	private BioModel bioModel(Element root) throws XmlParseException, ExpressionException {
		Element modelElement = child(root, "Model");
		if (modelElement == null) {
			throw new XmlParseException("the BioModel has no model", null);
		}
		// Read before the loop below, so the UnitSystem element's position among the model's
		// children does not matter.
		Element unitElement = child(modelElement, "UnitSystem");
		if (unitElement != null) {
			units = ModelUnitSystem.createVCModelUnitSystem(attribute(unitElement, "VolumeSubstance"),
					attribute(unitElement, "MembraneSubstance"), attribute(unitElement, "LumpedReactionSubstance"),
					attribute(unitElement, "Volume"), attribute(unitElement, "Area"), attribute(unitElement, "Length"),
					attribute(unitElement, "Time"));
		}
		Model model = new Model(units);
		for (Element element : children(modelElement, null)) {
			String name = attribute(element, "Name");
			switch (element.getTagName()) {
				case "Feature", "Membrane" -> {
					Structure structure = element.getTagName().equals("Feature") ? model.addFeature(name)
							: model.addMembrane(name);
					// An absent Size attribute sets a null expression.
					structure.getStructureSize().setExpression(expression(element, "Size"));
					if (structure instanceof Membrane membrane) {
						membrane.getMembraneVoltage().setExpression(expression(element, "Voltage"));
					}
					structures.put(name, structure);
				}
				case "Species" -> species.put(name, model.addSpeciesContext(name,
						found(structures, attribute(element, "Structure"), "structure"),
						expression(element, "Expression")));
				case "Parameter" -> description(model.addModelParameter(name, expression(element, "Expression"),
						unit(element)), element);
				case "Function" -> {
					String arguments = attribute(element, "Arguments");
					// "t,x" gives two arguments, and "" gives none. An absent Arguments attribute
					// makes `isEmpty` fail, and `read` reports that.
					model.addModelFunction(name, arguments.isEmpty() ? new String[0] : arguments.split(","),
							expression(element, "Expression"), unit(element), attribute(element, "Description"));
				}
				case "Reaction", "FluxReaction" -> reactions.put(name, reaction(model, element));
				// Rule-based entries are restored by name only, which is all the writer stores.
				case "MolecularType" -> model.getRbmModelContainer().getMolecularTypeList().add(name);
				case "Observable" -> model.getRbmModelContainer().getObservableList().add(name);
				case "ReactionRule" -> model.getRbmModelContainer().getReactionRuleList().add(name);
				// Already consumed above; listed so that it does not reach the default branch.
				case "UnitSystem" -> {
				}
				default -> throw new XmlParseException("unknown model element <" + element.getTagName() + ">", null);
			}
		}
		BioModel bioModel = new BioModel(attribute(root, "Name"), model);
		bioModel.setVersion(version(root));
		bioModel.setDescription(annotation(root));
		// Applications are read after the whole model and need their own Geometry child. Their
		// parameters use the same unit system.
		for (Element element : children(root, "Application")) {
			Element geometry = child(element, "Geometry");
			if (geometry == null) {
				throw new XmlParseException("the application has no geometry", null);
			}
			SimulationContext application = new SimulationContext(attribute(element, "Name"),
					SimulationContext.Application.valueOf(attribute(element, "Type")), geometry(geometry));
			for (Element parameter : children(element, "Parameter")) {
				description(application.addSimulationContextParameter(attribute(parameter, "Name"),
						expression(parameter, "Expression"), unit(parameter)), parameter);
			}
			simulations(element, application);
			bioModel.addSimulationContext(application);
		}
		// Pathway is optional. BioPaxObjects are read first so that every Relationship can then
		// find its object by ID.
		Element pathway = child(root, "Pathway");
		if (pathway != null) {
			Map<String, BioPaxObject> objects = new HashMap<>();
			for (Element element : children(pathway, "BioPaxObject")) {
				BioPaxObject object = new BioPaxObject(attribute(element, "ID"), attribute(element, "Type"),
						attribute(element, "Name"));
				objects.put(object.getID(), object);
				bioModel.getPathwayModel().add(object);
			}
			for (Element element : children(pathway, "Relationship")) {
				// A Species attribute selects a species; otherwise the Reaction attribute must
				// name a reaction read earlier.
				BioModelEntityObject entity = element.hasAttribute("Species")
						? found(species, attribute(element, "Species"), "species")
						: found(reactions, attribute(element, "Reaction"), "reaction");
				bioModel.getRelationshipModel().addRelationshipObject(new RelationshipObject(entity,
						found(objects, attribute(element, "BioPaxObject"), "pathway object")));
			}
		}
		return bioModel;
	}

	private ReactionStep reaction(Model model, Element element) throws XmlParseException, ExpressionException {
		String name = attribute(element, "Name");
		Structure structure = found(structures, attribute(element, "Structure"), "structure");
		ReactionStep reaction;
		// A flux reaction's Structure must name a membrane, and a feature is rejected.
		if (element.getTagName().equals("FluxReaction")) {
			if (!(structure instanceof Membrane membrane)) {
				throw new XmlParseException("the flux " + name + " is not on a membrane", null);
			}
			reaction = model.addFluxReaction(name, membrane);
		} else {
			reaction = model.addReactionStep(name, structure);
		}
		for (Element participant : children(element, "Reactant")) {
			reaction.addReactant(found(species, attribute(participant, "Species"), "species"),
					Integer.parseInt(attribute(participant, "Stoichiometry")));
		}
		for (Element participant : children(element, "Product")) {
			reaction.addProduct(found(species, attribute(participant, "Species"), "species"),
					Integer.parseInt(attribute(participant, "Stoichiometry")));
		}
		for (Element parameter : children(element, "KineticsParameter")) {
			description(reaction.getKinetics().addKineticsParameter(attribute(parameter, "Name"),
					Integer.parseInt(attribute(parameter, "Role")), expression(parameter, "Expression"),
					unit(parameter)), parameter);
		}
		return reaction;
	}
}
