package cbit.vcell.client.desktop.biomodel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;

/**
 * A panel of the document editor. It shares its window's {@link SelectionManager}: it can show another place in
 * the editor, and it is told when the selected objects change.
 */
@SuppressWarnings("serial")
public abstract class DocumentEditorSubPanel extends JPanel {
	private SelectionManager selectionManager = null;
	private final PropertyChangeListener selectionListener = this::selectionChanged;

	public SelectionManager getSelectionManager() {
		return selectionManager;
	}

	/** Joins the panel to its window's selection (null leaves it). */
	public void setSelectionManager(SelectionManager selectionManager) {
		if (this.selectionManager != null) {
			this.selectionManager.removePropertyChangeListener(selectionListener);
		}
		this.selectionManager = selectionManager;
		if (selectionManager != null) {
			selectionManager.addPropertyChangeListener(selectionListener);
		}
	}

	/** Shows another place in the editor; a panel not joined to a window does nothing. */
	protected void setActiveView(SelectionManager.ActiveView activeView) {
		if (selectionManager != null) {
			selectionManager.setActiveView(activeView);
		}
	}

	/** Selects the objects throughout the editor. */
	protected void setSelectedObjects(Object[] selectedObjects) {
		if (selectionManager != null) {
			selectionManager.setSelectedObjects(selectedObjects);
		}
	}

	private void selectionChanged(PropertyChangeEvent event) {
		if (SelectionManager.PROPERTY_NAME_SELECTED_OBJECTS.equals(event.getPropertyName())) {
			onSelectedObjectsChange((Object[]) event.getNewValue());
		}
	}

	/** Called when the objects selected in the editor change. */
	protected abstract void onSelectedObjectsChange(Object[] selectedObjects);
}
