/*
 * Serializes a BioModel, MathModel or Geometry into a DOM tree and then renders it as indented XML
 * text. `write` picks a builder by document type, and each builder starts with `header` for the
 * shared name, version and annotation. `entry` and `parameter` give symbols a common Name,
 * Expression, Unit and Description layout. Children of Model are written as the unit system first,
 * then structures, species, parameters, functions, reactions and rule-based names, so every name a
 * later element refers to has already appeared. `set` skips null values, and VcmlReader reads each
 * missing attribute back as null.
 */
package cbit.vcell.xml;

import cbit.vcell.biomodel.BioModel;
import cbit.vcell.geometry.Geometry;
import cbit.vcell.mapping.SimulationContext;
import cbit.vcell.mathmodel.MathModel;
import cbit.vcell.model.Kinetics;
import cbit.vcell.model.Membrane;
import cbit.vcell.model.Model;
import cbit.vcell.model.ModelUnitSystem;
import cbit.vcell.model.Parameter;
import cbit.vcell.model.ReactionStep;
import cbit.vcell.model.SpeciesContext;
import cbit.vcell.model.Structure;
import cbit.vcell.model.FluxReaction;
import cbit.vcell.parser.Expression;
import cbit.vcell.parser.SymbolTableEntry;
import cbit.vcell.solver.Simulation;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.calvotec.pathway.BioPaxObject;
import org.calvotec.relationship.RelationshipObject;
import org.calvotec.util.document.GroupAccessSome;
import org.calvotec.util.document.User;
import org.calvotec.util.document.VCDocument;
import org.calvotec.util.document.Version;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a BioModel, MathModel or Geometry as VCML: one element per model object, in the order the reader needs
 * (structures before species, species before reactions), references by name.
 */
final class VcmlWriter {
	/**
	 * Every element is created in this one document; a writer serves a single `write` call.
	 */
	private final Document document;

	private VcmlWriter() {
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	static String write(VCDocument vcDocument) {
		VcmlWriter writer = new VcmlWriter();
		// The built root becomes the document element; nested geometries are appended under their
		// parents instead.
		writer.document.appendChild(switch (vcDocument.getDocumentType()) {
			case BIOMODEL_DOC -> writer.bioModel((BioModel) vcDocument);
			case MATHMODEL_DOC -> writer.mathModel((MathModel) vcDocument);
			case GEOMETRY_DOC -> writer.geometry((Geometry) vcDocument);
		});
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// Sets the indentation width to two spaces per level.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			StringWriter out = new StringWriter();
			transformer.transform(new DOMSource(writer.document), new StreamResult(out));
			return out.toString();
		} catch (TransformerException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A null parent leaves the element detached, which is how the roots are made.
	 */
	private Element element(Element parent, String tag) {
		Element element = document.createElement(tag);
		if (parent != null) {
			parent.appendChild(element);
		}
		return element;
	}

	/**
	 * Non-null values are written through toString, so enums are written by constant name, the
	 * form the reader passes to valueOf.
	 */
	private static void set(Element element, String attribute, Object value) {
		if (value != null) {
			element.setAttribute(attribute, value.toString());
		}
	}

	/** The document's name, version record and annotation. */
	private Element header(String tag, VCDocument vcDocument) {
		Element root = element(null, tag);
		set(root, "Name", vcDocument.getName());
		Version version = vcDocument.getVersion();
		if (version != null) {
			Element element = element(root, "Version");
			set(element, "Key", version.getVersionKey());
			set(element, "Name", version.getName());
			if (version.getOwner() != null) {
				set(element, "Owner", version.getOwner().getName());
				set(element, "OwnerKey", version.getOwner().getID());
			}
			set(element, "BranchId", version.getBranchID());
			set(element, "Flag", version.getFlag());
			set(element, "Date", version.getDate() == null ? null : version.getDate().getTime());
			if (version.getGroupAccess() != null) {
				set(element, "GroupId", version.getGroupAccess().getGroupid());
				// Members are listed only for a GroupAccessSome. The reader chooses
				// GroupAccessSome exactly when Member elements exist.
				if (version.getGroupAccess() instanceof GroupAccessSome some) {
					for (User member : some.getNormalGroupMembers()) {
						Element memberElement = element(element, "Member");
						set(memberElement, "Name", member.getName());
						set(memberElement, "Key", member.getID());
					}
				}
			}
			if (version.getAnnot() != null) {
				element(element, "Annotation").setTextContent(version.getAnnot());
			}
		}
		// An empty description is omitted, and the reader turns the missing Annotation back into
		// "".
		if (!vcDocument.getDescription().isEmpty()) {
			element(root, "Annotation").setTextContent(vcDocument.getDescription());
		}
		return root;
	}

	private Element geometry(Geometry geometry) {
		Element root = header("Geometry", geometry);
		set(root, "Dimension", geometry.getDimension());
		set(root, "Extent", geometry.getExtent().getX() + " " + geometry.getExtent().getY() + " "
				+ geometry.getExtent().getZ());
		set(root, "Origin", geometry.getOrigin().getX() + " " + geometry.getOrigin().getY() + " "
				+ geometry.getOrigin().getZ());
		return root;
	}

	private Element mathModel(MathModel mathModel) {
		Element root = header("MathModel", mathModel);
		set(root, "MathType", mathModel.getMathType());
		// The geometry is nested as a full Geometry element, read back by the reader's `geometry`.
		root.appendChild(geometry(mathModel.getGeometry()));
		element(root, "MathDescription").setTextContent(mathModel.getMathDescription());
		simulations(root, mathModel.getSimulations());
		return root;
	}

	private void simulations(Element parent, Simulation[] simulations) {
		for (Simulation simulation : simulations) {
			Element element = element(parent, "Simulation");
			set(element, "Name", simulation.getName());
			set(element, "Jobs", simulation.getJobCount());
		}
	}

	/** An element naming a symbol, with its expression and, where the document sets it, its unit. */
	private Element entry(Element parent, String tag, SymbolTableEntry entry, boolean withUnit) {
		Element element = element(parent, tag);
		set(element, "Name", entry.getName());
		Expression expression = entry.getExpression();
		set(element, "Expression", expression == null ? null : expression.infix());
		if (withUnit && entry.getUnitDefinition() != null) {
			set(element, "Unit", entry.getUnitDefinition().getSymbol());
		}
		return element;
	}

	private Element parameter(Element parent, String tag, Parameter parameter) {
		Element element = entry(parent, tag, parameter, true);
		if (!parameter.getDescription().isEmpty()) {
			set(element, "Description", parameter.getDescription());
		}
		return element;
	}

	private Element bioModel(BioModel bioModel) {
		Element root = header("BioModel", bioModel);
		Model model = bioModel.getModel();
		Element modelElement = element(root, "Model");
		ModelUnitSystem units = model.getUnitSystem();
		// First child of Model. The reader still takes it before any other child, whatever its
		// position.
		Element unitElement = element(modelElement, "UnitSystem");
		set(unitElement, "VolumeSubstance", units.getVolumeSubstanceUnit().getSymbol());
		set(unitElement, "MembraneSubstance", units.getMembraneSubstanceUnit().getSymbol());
		set(unitElement, "LumpedReactionSubstance", units.getLumpedReactionSubstanceUnit().getSymbol());
		set(unitElement, "Volume", units.getVolumeUnit().getSymbol());
		set(unitElement, "Area", units.getAreaUnit().getSymbol());
		set(unitElement, "Length", units.getLengthUnit().getSymbol());
		set(unitElement, "Time", units.getTimeUnit().getSymbol());
		// Structures precede species because each Species refers to its structure by name.
		for (Structure structure : model.getStructures()) {
			Element element = element(modelElement, structure instanceof Membrane ? "Membrane" : "Feature");
			set(element, "Name", structure.getName());
			Expression size = structure.getStructureSize().getExpression();
			set(element, "Size", size == null ? null : size.infix());
			if (structure instanceof Membrane membrane && membrane.getMembraneVoltage().getExpression() != null) {
				set(element, "Voltage", membrane.getMembraneVoltage().getExpression().infix());
			}
		}
		for (SpeciesContext species : model.getSpeciesContexts()) {
			set(entry(modelElement, "Species", species, false), "Structure", species.getStructure().getName());
		}
		for (Model.ModelParameter parameter : model.getModelParameters()) {
			parameter(modelElement, "Parameter", parameter);
		}
		for (Model.ModelFunction function : model.getModelFunctions()) {
			Element element = entry(modelElement, "Function", function, true);
			set(element, "Arguments", String.join(",", function.getArguments()));
			if (!function.getDescription().isEmpty()) {
				set(element, "Description", function.getDescription());
			}
		}
		for (ReactionStep reaction : model.getReactionSteps()) {
			// The tag records whether this is a flux reaction, which the reader requires to sit on
			// a membrane.
			Element element = element(modelElement, reaction instanceof FluxReaction ? "FluxReaction" : "Reaction");
			set(element, "Name", reaction.getName());
			set(element, "Structure", reaction.getStructure().getName());
			for (ReactionStep.Participant reactant : reaction.getReactants()) {
				Element participant = element(element, "Reactant");
				set(participant, "Species", reactant.speciesContext().getName());
				set(participant, "Stoichiometry", reactant.stoichiometry());
			}
			for (ReactionStep.Participant product : reaction.getProducts()) {
				Element participant = element(element, "Product");
				set(participant, "Species", product.speciesContext().getName());
				set(participant, "Stoichiometry", product.stoichiometry());
			}
			for (Kinetics.KineticsParameter parameter : reaction.getKinetics().getKineticsParameters()) {
				set(parameter(element, "KineticsParameter", parameter), "Role", parameter.getRole());
			}
		}
		Model.RbmModelContainer rbm = model.getRbmModelContainer();
		// Only the names of rule-based entries are written.
		rbm.getMolecularTypeList().forEach(name -> set(element(modelElement, "MolecularType"), "Name", name));
		rbm.getObservableList().forEach(name -> set(element(modelElement, "Observable"), "Name", name));
		rbm.getReactionRuleList().forEach(name -> set(element(modelElement, "ReactionRule"), "Name", name));
		for (SimulationContext application : bioModel.getSimulationContexts()) {
			Element element = element(root, "Application");
			set(element, "Name", application.getName());
			set(element, "Type", application.getApplicationType());
			element.appendChild(geometry(application.getGeometry()));
			for (SimulationContext.SimulationContextParameter parameter : application
					.getSimulationContextParameters()) {
				parameter(element, "Parameter", parameter);
			}
			simulations(element, application.getSimulations());
		}
		// Written even when empty; the reader accepts a Pathway with no children.
		Element pathway = element(root, "Pathway");
		for (BioPaxObject object : bioModel.getPathwayModel().getBiopaxObjects()) {
			Element element = element(pathway, "BioPaxObject");
			set(element, "ID", object.getID());
			set(element, "Type", object.getType());
			set(element, "Name", object.getName());
		}
		for (RelationshipObject relationship : bioModel.getRelationshipModel().getRelationshipObjects()) {
			Element element = element(pathway, "Relationship");
			set(element, "BioPaxObject", relationship.bioPaxObject().getID());
			set(element, relationship.bioModelEntityObject() instanceof SpeciesContext ? "Species" : "Reaction",
					relationship.bioModelEntityObject().getName());
		}
		return root;
	}
}
