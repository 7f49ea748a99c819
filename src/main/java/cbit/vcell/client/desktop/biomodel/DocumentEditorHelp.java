/*
 * Maps the document editor's current state to page-name strings, with two entry points that hold
 * no state. pageFor(ActiveView) first looks up the active view ID, where the simulation context
 * can choose between page variants. If that gives nothing, it falls back to the view's tree folder
 * class. pageForBottomTab picks a page for the selected tab of a tabbed pane, first from the tab
 * title and then from the type of panel the tab shows.
 */
package cbit.vcell.client.desktop.biomodel;

import cbit.vcell.mapping.SimulationContext;
import cbit.vcell.mapping.gui.MolecularStructuresPropertiesPanel;
import cbit.vcell.mapping.gui.ReactionRuleSpecPropertiesPanel;
import cbit.vcell.mapping.gui.SpatialObjectPropertyPanel;
import cbit.vcell.mapping.gui.SpatialProcessPropertyPanel;
import cbit.vcell.mapping.gui.SpeciesContextSpecPanel;
import cbit.vcell.model.FluxReaction;
import cbit.vcell.model.gui.KineticsTypeTemplatePanel;
import cbit.vcell.solver.ode.gui.SimulationSummaryPanel;

import java.awt.Component;

import javax.swing.JTabbedPane;

public final class DocumentEditorHelp {

	/**
	 * The private constructor stops instantiation, since every member is static.
	 */
	private DocumentEditorHelp() {

	}

	// ======================== workspace page ========================

	public static String pageFor(SelectionManager.ActiveView view) {
		// A null view yields null, so callers must handle a missing page.
		if (view == null) {
			return null;
		}
		SelectionManager.ActiveViewID id = view.getActiveViewID();
		// A null ID, or an ID whose case returns null (the pathway, BioPAX and data views), falls
		// through to the folder lookup.
		String page = id == null ? null : pageFor(id, view.getSimulationContext());
		if (page != null) {
			return page;
		}
		// The folder lookup can also return null, for a null folder or an unlisted one.
		return pageFor(view.getDocumentEditorTreeFolderClass());
	}

	/**
	 * This switch expression has no default, so Java requires a case for every ActiveViewID
	 * constant, and adding a constant will not compile until it gets a case here. A null ID would
	 * throw, which is why the caller checks for null first.
	 */
	private static String pageFor(SelectionManager.ActiveViewID id, SimulationContext application) {
		// With no application, or no geometry, spatial is false. A geometry of dimension 0 counts
		// as non-spatial, while dimension 2 or 3 counts as spatial.
		final boolean spatial = application != null && application.getGeometry() != null
				&& application.getGeometry().getDimension() > 0;
		// With no application, springSaLaD is false, so the non-SpringSaLaD page variants are
		// used.
		final boolean springSaLaD = application != null && application.getApplicationType() == SimulationContext.Application.SPRINGSALAD;
		return switch (id) {
			case model -> "PhysOverview";
			case mathematics_summary, parameters_functions -> "ParametersAndFunctions";
			case predefined_symbols -> "PredefinedConstAndMathFns";
			case model_unit_system -> "ModelUnits";
			case applications -> "ApplicationOverview";
			case reactions -> "ReactTabView";
			case structures -> "PhysStructTabView";
			case species -> "SpeciesTabView";
			case species_definitions -> "Molecules";
			case observables -> "Observables";
			case reaction_diagram, structure_diagram -> "ReactDiagView";
			case geometry_definition -> "GeometryOverview";
			// For example, a 3D geometry gives "geom_spatial_mapping" and a dimension-0 geometry
			// gives "geom_nonspatial_mapping".
			case structure_mapping -> spatial ? "geom_spatial_mapping" : "geom_nonspatial_mapping";
			case spatial_entities, spatial_objects, spatial_processes -> "Kinematics";
			case species_settings -> springSaLaD ? "SSSpeciesSpecifications" : "SpeciesSpecifications";
			// Unlike species_settings, this case ignores the application type.
			case molecular_structure_setting -> "SSSpeciesSpecifications";
			case reaction_setting -> springSaLaD ? "SSReactionsSpecifications" : "ReactionsSpecifications";
			case network_setting -> "NetworkSpecifications";
			case network_free_setting -> "NetworkFreeSpecifications";
			case events -> "Events";
			case electrical -> "Electrical";
			case microscope_measuremments -> "MicroscopeMeasurement";
			case rateRules -> "RateRules";
			case assignmentRules -> "AssignmentRules";
			case simulations, math_simulations -> "simulations";
			case output_functions, math_output_functions -> "output_functions";
			case generated_math -> "generated_math";
			case parameter_estimation -> "PEOverview";
			case parameter_estimation_parameters, parameter_estimation_experimental_data_import,
			parameter_estimation_experimental_data_mapping, parameter_estimation_run_task -> "parameterEstimationUsage";
			case math_geometry -> "GeometryOverview";
			case membrane_setting -> "MembraneSpecifications";
			case math_vcml -> "MathModelVCMLEditor";
			case math_annotation -> "MathModelOverview";
			// views without their own page fall back to the page of their tree folder
			case pathway, pathway_diagram, pathway_objects, biopax_summary, biopax_tree, pathway_lookup, data -> null;
		};
	}

	/**
	 * Unlike the view-ID switch, this one has a default, so any folder not listed maps to null.
	 */
	private static String pageFor(DocumentEditorTreeModel.DocumentEditorTreeFolderClass folder) {
		if (folder == null) {
			return null;
		}
		return switch (folder) {
			case MODEL_NODE -> "PhysOverview";
			case REACTIONS_NODE -> "ReactTabView";
			case REACTION_DIAGRAM_NODE -> "ReactDiagView";
			case STRUCTURES_NODE -> "PhysStructTabView";
			case SPECIES_NODE -> "SpeciesTabView";
			case MOLECULAR_TYPES_NODE -> "Molecules";
			case OBSERVABLES_NODE -> "Observables";
			case BIOMODEL_PARAMETERS_NODE, PARAMETERS_FUNCTIONS_NODE -> "ParametersAndFunctions";
			case PREDEFINED_SYMBOLS_NODE -> "PredefinedConstAndMathFns";
			case MODEL_UNIT_SYSTEM_NODE -> "ModelUnits";
			case APPLICATIONS_NODE -> "ApplicationOverview";
			case GEOMETRY_NODE, MATH_GEOMETRY_NODE -> "GeometryOverview";
			case SPECIFICATIONS_NODE -> "SpecificationsOverview";
			case PROTOCOLS_NODE -> "ProtocolsOverview";
			case SIMULATIONS_NODE, MATH_SIMULATIONS_NODE -> "simulations";
			case MATH_OUTPUT_FUNCTIONS_NODE -> "output_functions";
			case MATH_VCML_NODE -> "MathModelVCMLEditor";
			case MATH_ANNOTATION_NODE -> "MathModelOverview";
			case PARAMETER_ESTIMATION_NODE -> "PEOverview";
			default -> null;
		};
	}

	// ======================== properties-panel page (selected bottom tab) ========================

	static String pageForBottomTab(JTabbedPane tabs, Object[] selectedObjects) {
		// JTabbedPane reports -1 when no tab is selected.
		int index = tabs.getSelectedIndex();
		if (index < 0) {
			// no tab selected: point at the Properties overview
			return "PropertiesPaneOverview";
		}
		String title = tabs.getTitleAt(index);
		// A null title becomes empty so the string tests below cannot throw, and trimming lets
		// padded titles match the prefix tests.
		title = title == null ? "" : title.trim();
		// The title tests run before the panel tests, so a matching title wins. Problems and
		// Annotations match by prefix, Database File Info matches anywhere in the title, and the
		// last two need an exact match. For example, " Problems (2) " trims to "Problems (2)" and
		// gives "PP_Problems".
		if (title.startsWith("Problems")) {
			return "PP_Problems";
		}
		if (title.startsWith("Annotations")) {
			return "PP_Annotations";
		}
		if (title.contains("Database File Info")) {
			return "PP_VCellDatabaseInfo";
		}
		if (title.equals("Network Generation Status")) {
			return "NetworkSpecifications";
		}
		if (title.equals("Pathway Preview")) {
			return "PathwayImportTable";
		}
		// otherwise the page depends on the panel shown in the selected tab
		Component shown = tabs.getComponentAt(index);
		// selected is set only when exactly one object is selected. With zero or several, it is
		// null and only the reaction page variant depends on it.
		Object selected = (selectedObjects != null && selectedObjects.length == 1) ? selectedObjects[0] : null;
		if (shown instanceof ReactionPropertiesPanel) {
			// A single FluxReaction gives "PP_MemFlux". Any other selection, including none or
			// several, gives "PP_Reactions".
			return (selected instanceof FluxReaction) ? "PP_MemFlux" : "PP_Reactions";
		}
		// This panel is reached only when the tab title did not start with "Annotations", and it
		// still maps to the same page.
		if (shown instanceof BioModelEditorAnnotationPanel) {
			return "PP_Annotations";
		}
		if (shown instanceof ReactionRulePropertiesPanel) {
			return "PP_ReactionRulesEditor";
		}
		if (shown instanceof SpeciesPropertiesPanel) {
			return "PP_Species";
		}
		if (shown instanceof MolecularTypePropertiesPanel) {
			return "PP_Molecules";
		}
		if (shown instanceof ObservablePropertiesPanel) {
			return "PP_Observables";
		}
		if (shown instanceof StructurePropertiesPanel) {
			return "PP_Structures";
		}
		if (shown instanceof ParameterPropertiesPanel) {
			return "PP_Parameters";
		}
		if (shown instanceof ApplicationPropertiesPanel) {
			return "PP_ApplicationProps";
		}
		if (shown instanceof ReactionParticipantPropertiesPanel) {
			return "PP_Stoichiometries";
		}
		if (shown instanceof ParameterEstimationTaskPropertiesPanel) {
			return "parameterEstimationUsage";
		}
		if (shown instanceof EventPanel) {
			return "Events";
		}
		if (shown instanceof SimulationSummaryPanel) {
			return "simulations";
		}
		if (shown instanceof SpeciesContextSpecPanel) {
			return "SpeciesSpecifications";
		}
		if (shown instanceof MolecularStructuresPropertiesPanel) {
			return "SSSpeciesSpecifications";
		}
		// The instanceof tests run in order and the first match wins, so if a panel matched two
		// tests, the earlier one would decide.
		if (shown instanceof KineticsTypeTemplatePanel || shown instanceof ReactionRuleSpecPropertiesPanel) {
			return "ReactionsSpecifications";
		}
		if (shown instanceof SpatialObjectPropertyPanel || shown instanceof SpatialProcessPropertyPanel) {
			return "Kinematics";
		}
		// any other panel
		return "PropertiesPaneOverview";
	}
}
