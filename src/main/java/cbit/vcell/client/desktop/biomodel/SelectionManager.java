package cbit.vcell.client.desktop.biomodel;

import cbit.vcell.mapping.SimulationContext;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Objects;

/**
 * What a document window's editor is showing and what is selected in it. The navigation tree and the editor's
 * panels both set the active view; each hears the other's change through a property change.
 */
public class SelectionManager {
	public static final String PROPERTY_NAME_ACTIVE_VIEW = "activeView";
	public static final String PROPERTY_NAME_SELECTED_OBJECTS = "selectedObjects";

	/** The views the document editor can show within its folders. */
	public enum ActiveViewID {
		model, mathematics_summary, parameters_functions, predefined_symbols, model_unit_system,
		applications, reactions, structures, species, species_definitions, observables,
		reaction_diagram, structure_diagram,
		geometry_definition, structure_mapping, spatial_entities, spatial_objects, spatial_processes,
		species_settings, molecular_structure_setting, reaction_setting, network_setting, network_free_setting,
		events, electrical, microscope_measuremments, rateRules, assignmentRules,
		simulations, math_simulations, output_functions, math_output_functions, generated_math,
		parameter_estimation, parameter_estimation_parameters, parameter_estimation_experimental_data_import,
		parameter_estimation_experimental_data_mapping, parameter_estimation_run_task,
		math_geometry, membrane_setting, math_vcml, math_annotation,
		pathway, pathway_diagram, pathway_objects, biopax_summary, biopax_tree, pathway_lookup, data
	}

	/**
	 * A place in the document editor: the application it belongs to (null outside the applications), the tree
	 * folder and the view within it (either may be null).
	 */
	public static final class ActiveView {
		private final SimulationContext simulationContext;
		private final DocumentEditorTreeModel.DocumentEditorTreeFolderClass documentEditorTreeFolderClass;
		private final ActiveViewID activeViewID;

		public ActiveView(SimulationContext simulationContext,
				DocumentEditorTreeModel.DocumentEditorTreeFolderClass documentEditorTreeFolderClass,
				ActiveViewID activeViewID) {
			this.simulationContext = simulationContext;
			this.documentEditorTreeFolderClass = documentEditorTreeFolderClass;
			this.activeViewID = activeViewID;
		}

		public SimulationContext getSimulationContext() {
			return simulationContext;
		}

		public DocumentEditorTreeModel.DocumentEditorTreeFolderClass getDocumentEditorTreeFolderClass() {
			return documentEditorTreeFolderClass;
		}

		public ActiveViewID getActiveViewID() {
			return activeViewID;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof ActiveView other && simulationContext == other.simulationContext
					&& documentEditorTreeFolderClass == other.documentEditorTreeFolderClass
					&& activeViewID == other.activeViewID;
		}

		@Override
		public int hashCode() {
			return Objects.hash(System.identityHashCode(simulationContext), documentEditorTreeFolderClass, activeViewID);
		}
	}

	private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
	private ActiveView activeView = null;
	private Object[] selectedObjects = new Object[0];

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		changes.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		changes.removePropertyChangeListener(listener);
	}

	public ActiveView getActiveView() {
		return activeView;
	}

	/** Shows another place; setting the place already shown tells no one. */
	public void setActiveView(ActiveView activeView) {
		ActiveView old = this.activeView;
		this.activeView = activeView;
		changes.firePropertyChange(PROPERTY_NAME_ACTIVE_VIEW, old, activeView);
	}

	public Object[] getSelectedObjects() {
		return selectedObjects.clone();
	}

	/** Selects the objects (none when null) and tells the editor's panels. */
	public void setSelectedObjects(Object[] selectedObjects) {
		Object[] old = this.selectedObjects;
		this.selectedObjects = selectedObjects == null ? new Object[0] : selectedObjects.clone();
		changes.firePropertyChange(PROPERTY_NAME_SELECTED_OBJECTS, old, this.selectedObjects.clone());
	}
}
