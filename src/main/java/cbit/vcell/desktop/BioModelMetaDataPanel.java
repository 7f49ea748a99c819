/*
 * Shows one BioModel record as a read-only two-column table. Each call to setBioModelInfo clears
 * the table and refills it in a fixed order: version fields, one row per application, then one row
 * per publication. Every row goes through add, which shows a null or blank value as "None".
 */
package cbit.vcell.desktop;

import java.awt.BorderLayout;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.calvotec.util.document.BioModelChildSummary;
import org.calvotec.util.document.BioModelInfo;
import org.calvotec.util.document.PublicationInfo;
import org.calvotec.util.document.Version;

/**
 * A BioModel's database record, read-only: its name, owner, save, permissions and description, its applications
 * with their simulations, and its publications, one property to a row.
 */
public class BioModelMetaDataPanel extends JPanel {
	/**
	 * Overriding isCellEditable keeps every cell read-only, so the table only displays the record.
	 */
	private final DefaultTableModel rows = new DefaultTableModel(new Object[] { "Property", "Value" }, 0) {
		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};

	public BioModelMetaDataPanel() {
		super(new BorderLayout());
		setName("BioModelMetaDataPanel");
		JTable table = new JTable(rows);
		table.setName("BioModelMetaDataTable");
		table.getColumnModel().getColumn(0).setPreferredWidth(140);
		table.getColumnModel().getColumn(1).setPreferredWidth(420);
		add(new JScrollPane(table), BorderLayout.CENTER);
	}

	/** Shows the record, or nothing for null. */
	public void setBioModelInfo(BioModelInfo info) {
		// Cleared first so that a new record, or null, never leaves rows from the previous one.
		rows.setRowCount(0);
		if (null == info) {
			return;
		}
		Version version = info.getVersion();
		add("Name", version.getName());
		add("Owner", null == version.getOwner() ? null : version.getOwner().getName());
		add("Saved", null == version.getDate() ? null
				: DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(version.getDate()));
		add("Permissions", ModelListRenderer.permissionsOf(info));
		add("VCell ID", null == version.getVersionKey() ? null : version.getVersionKey().toString());
		add("Saved with", null == info.getSoftwareVersion() ? null
				: "VCell " + info.getSoftwareVersion().getSoftwareVersionString());
		add("Description", version.getAnnot());
		BioModelChildSummary summary = info.getBioModelChildSummary();
		String[] applications = null == summary ? null : summary.getSimulationContextNames();
		// A null summary also makes applications null, so summary is never null inside the loop;
		// with no summary or no application names, no application rows are added.
		for (String application : null == applications ? new String[0] : applications) {
			String[] simulations = summary.getSimulationNames(application);
			// For example, simulations {"s1", "s2"} give "Simulations: s1, s2", and an empty or
			// null array gives "No simulations".
			add("Application " + application, null == simulations || 0 == simulations.length ? "No simulations"
					: "Simulations: " + String.join(", ", simulations));
		}
		PublicationInfo[] publications = info.getPublicationInfos();
		for (PublicationInfo publication : null == publications ? new PublicationInfo[0] : publications) {
			List<String> about = new ArrayList<>();
			// Blank parts are dropped, so a title "A", a blank citation and a DOI "d" join to "A;
			// DOI d"; if every part is blank, the empty join shows as "None".
			for (String part : new String[] { publication.getTitle(), publication.getCitation(),
					null == publication.getDoi() || publication.getDoi().isBlank() ? null : "DOI " + publication.getDoi() }) {
				if (null != part && !part.isBlank()) {
					about.add(part.strip());
				}
			}
			add("Publication", String.join("; ", about));
		}
	}

	/** A row; a missing value shows as "None". */
	private void add(String property, String value) {
		// Non-blank values are stripped of surrounding whitespace before they are shown.
		rows.addRow(new Object[] { property, null == value || value.isBlank() ? "None" : value.strip() });
	}
}
