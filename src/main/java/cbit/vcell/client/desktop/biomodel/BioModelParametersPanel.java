package cbit.vcell.client.desktop.biomodel;

import cbit.vcell.biomodel.BioModel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.HierarchyEvent;
import java.util.List;
import java.util.stream.IntStream;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * The Parameters and Functions view: the BioModel's parameters and functions in a table, narrowed by the
 * {@link ParametersFilterButton} above it. Choosing rows selects their entries in the editor.
 */
@SuppressWarnings("serial")
public class BioModelParametersPanel extends DocumentEditorSubPanel {
	private final BioModelParametersTableModel tableModel = new BioModelParametersTableModel();
	private final JTable table = new JTable(tableModel);
	private final ParametersFilterButton filterButton = new ParametersFilterButton(tableModel::setFilter);

	public BioModelParametersPanel() {
		setLayout(new BorderLayout(0, 4));
		setName("BioModelParametersPanel");
		table.setName("BioModelParametersTable");
		table.setAutoCreateRowSorter(true);
		table.getSelectionModel().addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting()) {
				setSelectedObjects(IntStream.of(table.getSelectedRows())
						.mapToObj(row -> tableModel.getEntry(table.convertRowIndexToModel(row))).toArray());
			}
		});
		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEADING, 4, 2));
		top.add(filterButton);
		add(top, BorderLayout.NORTH);
		add(new JScrollPane(table), BorderLayout.CENTER);
		// edits made in other views show when this one is shown again
		addHierarchyListener(e -> {
			if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing()) {
				tableModel.refresh();
			}
		});
	}

	public void setBioModel(BioModel bioModel) {
		tableModel.setBioModel(bioModel);
		filterButton.setApplications(bioModel == null ? List.of() : List.of(bioModel.getSimulationContexts()));
	}

	/** Lists only where the summary's group is defined (one application, for an application's row). */
	public void showGroup(MathematicsSummary.Group group) {
		boolean global = group.where() == MathematicsSummary.Where.GLOBAL;
		boolean reactions = group.where() == MathematicsSummary.Where.REACTIONS;
		boolean applications = group.where() == MathematicsSummary.Where.APPLICATION;
		filterButton.setFilter(new ParametersFilterButton.Filter(global, reactions, applications, group.application(),
				true, true, true, true, false));
	}

	/** Lists only VCell's preexisting constants and functions. */
	public void showPredefined() {
		filterButton.setFilter(new ParametersFilterButton.Filter(true, false, false, null, true, true, false, false, true));
	}

	/** The table keeps its own rows chosen. */
	@Override
	protected void onSelectedObjectsChange(Object[] selectedObjects) {
	}
}
