/*
 * Lists the BioModel's pathway objects as read-only table rows, each with the names of the
 * physiology it is linked to, and publishes the chosen row's object as the editor's selection. The
 * objects list and the table rows are filled together in refresh, so a row's index is also its
 * object's index. Refresh runs on setBioModel and again each time the panel becomes showing, so
 * links made elsewhere appear when the view is opened.
 */
package cbit.vcell.client.desktop.biomodel;

import cbit.vcell.biomodel.BioModel;
import cbit.vcell.model.BioModelEntityObject;

import java.awt.BorderLayout;
import java.awt.event.HierarchyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import org.calvotec.pathway.BioPaxObject;
import org.calvotec.relationship.RelationshipObject;

/**
 * The pathway's objects in a table, each with the physiology it is linked to; choosing a row selects its object.
 */
@SuppressWarnings("serial")
public class BioModelEditorPathwayPanel extends DocumentEditorSubPanel {
	/**
	 * No cell can be edited, so rows change only through refresh.
	 */
	private final DefaultTableModel rows = new DefaultTableModel(new Object[] { "Name", "Type", "ID", "Linked to" }, 0) {
		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};
	private final JTable table = new JTable(rows);
	/**
	 * Kept parallel to the table's rows: entry i is the object of row i.
	 */
	private final List<BioPaxObject> objects = new ArrayList<>();
	private BioModel bioModel = null;

	public BioModelEditorPathwayPanel() {
		setName("BioModelEditorPathwayPanel");
		setLayout(new BorderLayout());
		table.setName("PathwayObjectsTable");
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getSelectionModel().addListSelectionListener(e -> {
			// Skips the interim events of a drag and the -1 of an empty selection, which clearing
			// the rows in refresh can cause.
			if (!e.getValueIsAdjusting() && table.getSelectedRow() >= 0) {
				// No row sorter is set, so the view's row index can index objects directly.
				setSelectedObjects(new Object[] { objects.get(table.getSelectedRow()) });
			}
		});
		add(new JScrollPane(table), BorderLayout.CENTER);
		addHierarchyListener(e -> {
			if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing()) {
				refresh();
			}
		});
	}

	public void setBioModel(BioModel bioModel) {
		this.bioModel = bioModel;
		refresh();
	}

	private void refresh() {
		objects.clear();
		rows.setRowCount(0);
		// With no BioModel the table stays empty.
		if (bioModel == null) {
			return;
		}
		for (BioPaxObject object : bioModel.getPathwayModel().getBiopaxObjects()) {
			objects.add(object);
			rows.addRow(new Object[] { object.getName(), object.getType(), object.getID(), linksOf(bioModel, object) });
		}
	}

	/** The names of the species and reactions the pathway object is linked to. */
	static String linksOf(BioModel bioModel, BioPaxObject object) {
		// Joins the linked entities' names with commas; an object with no relationships shows an
		// empty string.
		return bioModel.getRelationshipModel().getRelationshipObjects(object).stream()
				.map(RelationshipObject::bioModelEntityObject).map(BioModelEntityObject::getName)
				.collect(Collectors.joining(", "));
	}

	/** The table keeps its own row chosen. */
	@Override
	protected void onSelectedObjectsChange(Object[] selectedObjects) {
	}
}
