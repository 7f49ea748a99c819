package cbit.vcell.desktop;

import java.awt.Component;
import java.awt.Font;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import org.calvotec.util.document.PublicationInfo;
import org.calvotec.util.document.VCDocumentInfo;
import org.calvotec.util.document.Version;
import org.calvotec.util.gui.DefaultScrollTableCellRenderer;

/**
 * The models of the model explorer as a flat table, one row per model and folder,
 * with a column for each of the model's details.
 */
public class ModelExplorerTableModel extends AbstractTableModel {

	/** Each column's header and type; the type is what the column sorts by. */
	public enum Column {
		NAME("Name", String.class),
		TYPE("Type", String.class),
		FOLDERS("Folders", String.class),
		OWNER("Owner", String.class),
		SAVED("Saved", Date.class),
		VERSIONS("Versions", Integer.class),
		PERMISSIONS("Permissions", String.class),
		PUBLICATION("Publication", String.class),
		VCELL_ID("VCell ID", Long.class);

		public final String title;
		public final Class<?> type;

		Column(String title, Class<?> type) {
			this.title = title;
			this.type = type;
		}
	}

	private List<ModelExplorerTree.TableRow> rows = new ArrayList<>();

	/** Replaces the rows. */
	public void setRows(List<ModelExplorerTree.TableRow> rows) {
		// Copied, so later changes to the caller's list do not reach the table.
		this.rows = new ArrayList<>(rows);
		fireTableDataChanged();
	}

	/** The row at the given model index. */
	public ModelExplorerTree.TableRow getRow(int modelRow) {
		return rows.get(modelRow);
	}

	public List<ModelExplorerTree.TableRow> getRows() {
		// An unmodifiable snapshot; List.copyOf throws on a null row.
		return List.copyOf(rows);
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public int getColumnCount() {
		return Column.values().length;
	}

	@Override
	public String getColumnName(int column) {
		// Column indexes follow Column's declaration order, so reordering the enum reorders the
		// table.
		return Column.values()[column].title;
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return Column.values()[column].type;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		return valueOf(rows.get(rowIndex), Column.values()[columnIndex]);
	}

	static Object valueOf(ModelExplorerTree.TableRow row, Column column) {
		// Every row must have a latest info with a version.
		VCDocumentInfo latest = row.latest();
		Version version = latest.getVersion();
		switch (column) {
			case NAME:
				return version.getName();
			case TYPE:
				return ModelListRenderer.typeName(
						ModelListRenderer.getDocumentType(latest));
			case FOLDERS:
				return row.folders().stream()
						.map(ModelExplorerTableModel::folderName)
						.collect(Collectors.joining(", "));
			case OWNER:
				return null == version.getOwner() ? "" : version.getOwner().getName();
			case SAVED:
				return version.getDate();
			case VERSIONS:
				// At least 1, so a model with no recorded versions counts its latest one.
				return Math.max(1, row.model().versions().size());
			case PERMISSIONS:
				return ModelListRenderer.permissionsOf(latest);
			case PUBLICATION:
				PublicationInfo[] publications = latest.getPublicationInfos();
				// Only the first publication is described.
				return null == publications || 0 == publications.length
						? "" : ModelExplorerTree.describe(publications[0]);
			case VCELL_ID:
				// The ID is parsed from the version key's text, so a key that is not a whole
				// number throws NumberFormatException; no key leaves the cell empty.
				return null == version.getVersionKey()
						? null : Long.valueOf(version.getVersionKey().toString());
			default:
				// Unreachable while the switch covers every Column.
				throw new IncompatibleClassChangeError();
		}
	}

	/** The name a folder is shown with in the Folders column. */
	private static String folderName(ModelExplorerTree.Section section) {
		switch (section) {
			case SHARED_GEOMETRIES:
				return "Shared Geometries";
			default:
				return section.title;
		}
	}

	/**
	 * Renders the table's cells: dates formatted, numbers aligned to the trailing edge,
	 * the name with its model's icon and tooltip, and the row of the model being compared
	 * against in bold.
	 */
	public static class Renderer extends DefaultScrollTableCellRenderer {

		private final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

		/** The model version whose row is shown in bold. */
		private VCDocumentInfo comparing = null;

		public Renderer() {
			disableUneditableForeground();
		}

		/** Marks the version whose row is shown in bold. */
		public void setComparing(VCDocumentInfo comparing) {
			this.comparing = comparing;
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			// Alignment below is chosen from the original value, so a formatted date stays
			// leading-aligned.
			Object shown = value instanceof Date date ? dateFormat.format(date) : value;
			super.getTableCellRendererComponent(table, shown, isSelected, hasFocus, row, column);
			// Icon and font are reset on every call because this one component paints every cell.
			setIcon(null);
			setFont(table.getFont());
			setHorizontalAlignment(value instanceof Number ? TRAILING : LEADING);

			// The view row is converted to the model row, since sorting reorders the view.
			ModelExplorerTree.TableRow tableRow = ((ModelExplorerTableModel) table.getModel())
					.getRow(table.convertRowIndexToModel(row));
			if (Column.NAME == Column.values()[table.convertColumnIndexToModel(column)]) {
				VCDocumentInfo latest = tableRow.latest();
				setIcon(ModelListRenderer.iconFor(ModelListRenderer.getDocumentType(latest)));
				setToolTipText(ModelListRenderer.toolTipFor(latest));
			} else {
				setToolTipText(null);
			}
			if (isComparing(tableRow)) {
				setFont(table.getFont().deriveFont(Font.BOLD));
			}
			return this;
		}

		private boolean isComparing(ModelExplorerTree.TableRow row) {
			if (null == comparing) {
				return false;
			}
			// A model with no listed versions is matched by its latest info alone.
			List<? extends VCDocumentInfo> versions = row.model().versions().isEmpty()
					? List.of(row.latest()) : row.model().versions();
			// A version matches when both its class and version key agree; the latest info matches
			// by key alone. The compared version must have a non-null version key.
			return versions.stream()
					.anyMatch(info -> comparing.getClass() == info.getClass()
							&& comparing.getVersion().getVersionKey().equals(
									info.getVersion().getVersionKey()))
					|| comparing.getVersion().getVersionKey().equals(row.latest().getVersion().getVersionKey());
		}
	}
}
