package org.calvotec.util.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Shows and arranges the columns of a {@link JTable}.
 *
 * <p>A "Columns" list panel that sits beside the table, one row per column in the left-to-right
 * order they appear, each with a check box and a pair of up/down buttons. The check box shows or
 * hides the column; the buttons move it.
 *
 * <p>The panel keeps a {@link TableColumn} for every column it manages and rebuilds the
 * {@link javax.swing.table.TableColumnModel TableColumnModel} out of them, so the columns' own
 * settings survive every change. Its own list follows a drag of the header too.
 */
public class TableColumnsPanel extends JPanel {
	private final JTable table;
	/** Every column the panel manages, by index in the {@code TableModel}. */
	private final Map<Integer, TableColumn> columns = new HashMap<>();
	/** The panel's order over them — a {@code TableModel} index per entry, whether shown or not. */
	private final List<Integer> order = new ArrayList<>();
	private final List<Integer> defaultOrder;
	/** Hidden columns, by {@code TableModel} index. */
	private final Set<Integer> hidden = new HashSet<>();
	private final JPanel rows = new JPanel(new GridBagLayout());
	/** Set while this panel is rewriting the table's column model, so that it does not take its
	 *  own edit back as something the user just did. */
	private boolean arranging = false;

	/**
	 * @param defaultOrder the {@code TableModel} indices of the columns in their default order;
	 *        columns of the model missing from it follow at the end
	 */
	public TableColumnsPanel(JTable table, List<Integer> defaultOrder) {
		super(new BorderLayout(0, 6));
		this.table = table;
		setName("TableColumnsPanel");
		setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 4));

		captureColumns();
		List<Integer> full = new ArrayList<>();
		for (Integer i : defaultOrder) {
			// Indices the table has no column for, and repeats, are dropped, so each index appears
			// once.
			if (columns.containsKey(i) && !full.contains(i)) {
				full.add(i);
			}
		}
		// Every model index ends up in the order, even one without a TableColumn.
		for (int i = 0; i < table.getModel().getColumnCount(); i++) {
			if (!full.contains(i)) {
				full.add(i);
			}
		}
		this.defaultOrder = full;
		order.addAll(full);

		JLabel title = GuiUtils.createBoldJLabel("Columns");
		JButton reset = new JButton("Reset");
		reset.setName("TableColumnsReset");
		reset.setToolTipText("Show every column, in the table's own order");
		reset.addActionListener(e -> reset());
		JPanel bottom = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
		bottom.add(reset);

		add(title, BorderLayout.NORTH);
		add(rows, BorderLayout.CENTER);
		add(bottom, BorderLayout.SOUTH);

		table.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
			@Override
			public void columnMoved(TableColumnModelEvent e) {
				// A header drag reports many moves where the from and to indices are equal. Those
				// change nothing, so only real moves rebuild the order.
				if (e.getFromIndex() != e.getToIndex()) {
					followTable();
				}
			}

			@Override
			public void columnAdded(TableColumnModelEvent e) {}

			@Override
			public void columnRemoved(TableColumnModelEvent e) {}

			@Override
			public void columnMarginChanged(ChangeEvent e) {}

			@Override
			public void columnSelectionChanged(ListSelectionEvent e) {}
		});
		/* A structure change of the model makes the table rebuild its columns; pick them up
		 * again once that has happened. */
		table.getModel().addTableModelListener(e -> {
			// Only a structure change is reported with HEADER_ROW; row edits leave the columns as
			// they were.
			if (e.getFirstRow() != TableModelEvent.HEADER_ROW) {
				return;
			}
			// This listener may be told of the change before the table has rebuilt its own
			// columns, so capturing waits until the event has been handled. Indices the model no
			// longer has leave the panel, and new ones join the end of its orders.
			SwingUtilities.invokeLater(() -> {
				int count = table.getModel().getColumnCount();
				columns.keySet().removeIf(i -> i >= count);
				hidden.removeIf(i -> i >= count);
				for (List<Integer> kept : List.of(order, this.defaultOrder)) {
					kept.removeIf(i -> i >= count);
					for (int i = 0; i < count; i++) {
						if (!kept.contains(i)) {
							kept.add(i);
						}
					}
				}
				captureColumns();
				apply();
			});
		});
		apply();
	}

	/** The columns the table is showing, left to right, as {@code TableModel} indices. */
	public List<Integer> getShownOrder() {
		List<Integer> shown = new ArrayList<>();
		for (Integer i : order) {
			if (!hidden.contains(i)) {
				shown.add(i);
			}
		}
		return shown;
	}

	/** Shows or hides a column. At least one column stays shown. */
	public void setShown(int modelIndex, boolean shown) {
		// Hiding the only shown column is refused, so the table always keeps one.
		if (!shown && getShownOrder().size() <= 1) {
			return;
		}
		if (shown) {
			hidden.remove(modelIndex);
		} else {
			hidden.add(modelIndex);
		}
		apply();
	}

	/**
	 * Moves a column one place left (-1) or right (+1), in the whole order rather than among the
	 * shown columns: a hidden column and a shown one keep the relation they had, and bringing a
	 * column back does not cost it its place.
	 */
	public void moveColumn(int modelIndex, int by) {
		int from = order.indexOf(modelIndex);
		// Example: with order [3, 0, 2], moveColumn(0, +1) takes 0 from place 1 to place 2, giving [3,
		// 2, 0]. A move past either end is ignored.
		int to = from + by;
		if (from < 0 || to < 0 || to >= order.size()) {
			return;
		}
		order.remove(from);
		order.add(to, modelIndex);
		apply();
	}

	public void reset() {
		order.clear();
		order.addAll(defaultOrder);
		hidden.clear();
		apply();
	}

	private void captureColumns() {
		TableColumnModel model = table.getColumnModel();
		for (int i = 0; i < model.getColumnCount(); i++) {
			TableColumn column = model.getColumn(i);
			columns.put(column.getModelIndex(), column);
		}
	}

	/** Rewrites the table's column model out of the panel's own list of {@link TableColumn}s. */
	private void apply() {
		arranging = true;
		try {
			TableColumnModel model = table.getColumnModel();
			// Columns are taken out and put back as the same TableColumn objects, so width,
			// renderer and editor carry over.
			while (model.getColumnCount() > 0) {
				model.removeColumn(model.getColumn(0));
			}
			for (Integer modelIndex : getShownOrder()) {
				TableColumn column = columns.get(modelIndex);
				// A model index can lack a captured column, for example one the table never had in
				// its column model; such an index stays in the order but is never added.
				if (column != null) {
					model.addColumn(column);
				}
			}
		} finally {
			arranging = false;
		}
		buildRows();
		table.getTableHeader().repaint();
	}

	/**
	 * Follows a move the user made by dragging the table's header. Only the shown columns of this
	 * panel took part in it, so each hidden one is threaded back right after the shown column it
	 * followed before, or at the front when no shown column preceded it.
	 */
	private void followTable() {
		// The guard matters because apply() rewrites the column model itself. A move made while
		// arranging belongs to the panel and must not be taken back into the order as a user's
		// drag.
		if (arranging) {
			return;
		}
		TableColumnModel model = table.getColumnModel();
		List<Integer> shown = new ArrayList<>();
		for (int i = 0; i < model.getColumnCount(); i++) {
			shown.add(model.getColumn(i).getModelIndex());
		}
		// Example: with order [0, 1 hidden, 2, 3 hidden] and the header dragged to [2, 0], 1
		// follows 0 and 3 follows 2, giving [2, 3, 0, 1].
		List<Integer> merged = new ArrayList<>(shown);
		/* Walking the whole order, a hidden column is remembered against the last shown one it
		 * follows, or against nothing at all when it leads. */
		Integer anchor = null;
		List<Integer> placedAtFront = new ArrayList<>();
		Map<Integer, List<Integer>> after = new HashMap<>();
		for (Integer i : order) {
			if (!hidden.contains(i)) {
				anchor = i;
			} else if (anchor == null) {
				placedAtFront.add(i);
			} else {
				after.computeIfAbsent(anchor, k -> new ArrayList<>()).add(i);
			}
		}
		for (Map.Entry<Integer, List<Integer>> entry : after.entrySet()) {
			int at = merged.indexOf(entry.getKey());
			if (at < 0) {
				// An anchor no longer among the shown columns leaves its hidden followers at the
				// end.
				merged.addAll(entry.getValue());
			} else {
				merged.addAll(at + 1, entry.getValue());
			}
		}
		// Leading hidden columns go in last, at index 0, once every anchor has been placed.
		merged.addAll(0, placedAtFront);
		order.clear();
		order.addAll(merged);
		// The table already shows this order, so only the rows need redrawing, not apply().
		buildRows();
	}

	/** Redraws the check boxes and arrows from the panel's own order, hidden columns included. */
	private void buildRows() {
		rows.removeAll();
		// This is true when a single column is left shown; its check box is then disabled.
		boolean lastShown = getShownOrder().size() <= 1;
		for (int row = 0; row < order.size(); row++) {
			final int modelIndex = order.get(row);
			String name = table.getModel().getColumnName(modelIndex);
			boolean shown = !hidden.contains(modelIndex);

			JCheckBox check = new JCheckBox(name, shown);
			check.setName("TableColumnShown_" + modelIndex);
			check.setToolTipText(shown ? "Hide the " + name + " column"
					: "Show the " + name + " column");
			/* The last column left cannot be hidden from the table. */
			check.setEnabled(!shown || !lastShown);
			check.addActionListener(e -> setShown(modelIndex, check.isSelected()));

			JButton up = arrow("\u25b2", "Move " + name + " left",
					"TableColumnUp_" + modelIndex, row > 0, () -> moveColumn(modelIndex, -1));
			JButton down = arrow("\u25bc", "Move " + name + " right",
					"TableColumnDown_" + modelIndex, row < order.size() - 1,
					() -> moveColumn(modelIndex, 1));

			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = row;
			c.weightx = 1;
			c.anchor = GridBagConstraints.LINE_START;
			rows.add(check, c);
			c = new GridBagConstraints();
			c.gridx = 1;
			c.gridy = row;
			c.insets = new Insets(0, 4, 0, 0);
			rows.add(up, c);
			c = new GridBagConstraints();
			c.gridx = 2;
			c.gridy = row;
			rows.add(down, c);
		}
		GridBagConstraints fill = new GridBagConstraints();
		// The empty filler row takes all spare height, which keeps the rows at the top.
		fill.gridy = order.size();
		fill.weighty = 1;
		rows.add(new JPanel(), fill);
		rows.revalidate();
		rows.repaint();
	}

	private static JButton arrow(String glyph, String tip, String name, boolean enabled,
			Runnable action) {
		JButton button = new JButton(glyph);
		button.setName(name);
		button.setToolTipText(tip);
		button.getAccessibleContext().setAccessibleName(tip);
		// Some looks and feels read this hint to draw a small square button.
		button.putClientProperty("JButton.buttonType", "square");
		button.setMargin(new Insets(0, 2, 0, 2));
		button.setEnabled(enabled);
		button.addActionListener(e -> action.run());
		return button;
	}
}
