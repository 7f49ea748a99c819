/*
 * Shows a SimulationRunQueue's runs in a five-column table, or a placeholder label when there are
 * none. setQueue moves one change listener from the old queue to the new one, and every change
 * runs refresh. refresh reloads the model from getRuns(), selects the previously selected run
 * again, rewrites the title counts and picks the card. A double-click or Enter passes the selected
 * run to the consumer given at construction, and the header button is bound to the first
 * DocumentWindow ancestor found in addNotify.
 */
package cbit.vcell.client.desktop.biomodel;

import cbit.vcell.client.SimulationRunQueue;
import cbit.vcell.client.desktop.DocumentWindow;
import cbit.vcell.client.laf.VCellColors;
import cbit.vcell.client.laf.VCellFonts;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import org.calvotec.util.gui.GuiUtils;

/** The run queue: every simulation run the session has started, on the server or on this computer, newest first.
 *  Runs are read-only here; double-click or enter hands the chosen run to the opener. */
public class RunQueuePanel extends JPanel {

	/**
	 * Card names for the CardLayout: refresh shows EMPTY when the run list is empty and TABLE
	 * otherwise.
	 */
	private static final String TABLE = "table";
	private static final String EMPTY = "empty";

	private final Consumer<SimulationRunQueue.Run> open;
	private final RunsTableModel model = new RunsTableModel();
	private final JTable table = new JTable(model);
	private final JLabel title = GuiUtils.createBoldJLabel("Run Queue");
	private final JButton serverJobsButton = new JButton("Open Detailed View...");
	private boolean serverJobsBound = false;
	private final CardLayout cards = new CardLayout();
	private final JPanel body = new JPanel(cards);

	/**
	 * Held in a field so that setQueue removes exactly the Runnable instance it added.
	 */
	private final Runnable onChange = this::refresh;
	/**
	 * Stays null until setQueue is called; refresh then shows an empty list.
	 */
	private SimulationRunQueue queue = null;

	public RunQueuePanel(Consumer<SimulationRunQueue.Run> open) {
		super(new BorderLayout(0, 6));
		setName("RunQueuePanel");
		this.open = open;
		setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 4));

		title.setName("RunQueueTitle");
		// the server's own account-wide view of every job; bound to the window from addNotify,
		// once the panel has a document window as ancestor
		serverJobsButton.setName("ViewSimulationJobsButton");
		serverJobsButton.setToolTipText("Your simulation jobs on the server, from every model (as in Account > View Simulation Jobs)");
		serverJobsButton.setEnabled(false);
		JPanel header = new JPanel(new BorderLayout(8, 0));
		header.add(title, BorderLayout.WEST);
		header.add(serverJobsButton, BorderLayout.EAST);
		add(header, BorderLayout.NORTH);

		configureTable();

		JLabel empty = new JLabel("<html><div style='text-align:center'>No runs yet.<br>"
				// where they come from
				+ "Runs started from an application's Simulations, on the server or on this computer, are listed here, newest first.</div></html>",
				SwingConstants.CENTER) {
			@Override
			public void updateUI() {
				super.updateUI();
				setForeground(UIManager.getColor("Label.disabledForeground"));
			}
		};
		empty.setName("RunQueueEmpty");

		body.add(new JScrollPane(table), TABLE);
		body.add(empty, EMPTY);
		add(body, BorderLayout.CENTER);
		// Run once here so that the title and the empty card are right before any queue is bound.
		refresh();
	}

	@Override
	public void addNotify() {
		super.addNotify();
		// addNotify runs again each time the panel is re-added, so the flag stops a second
		// binding; if no window ancestor was found, the flag stays false and a later addNotify
		// tries again.
		if (serverJobsBound) {
			return;
		}
		DocumentWindow window = (DocumentWindow) SwingUtilities.getAncestorOfClass(DocumentWindow.class, this);
		if (window == null) {
			return;
		}
		window.bindToViewJobs(serverJobsButton);
		serverJobsBound = true;
	}

	/** bound to the document; rebinding to the same queue does nothing */
	public void setQueue(SimulationRunQueue queue) {
		if (this.queue == queue) {
			return;
		}
		if (this.queue != null) {
			// Without this the old queue would keep refreshing this panel after rebinding.
			this.queue.removeChangeListener(onChange);
		}
		this.queue = queue;
		if (queue != null) {
			queue.addChangeListener(onChange);
		}
		refresh();
	}

	JTable getTable() {
		return table;
	}

	void refresh() {
		// the selection is remembered by the run so that it survives the runs around it coming and going
		SimulationRunQueue.Run chosen = chosen();
		// The model keeps whatever list getRuns returns, without copying it.
		List<SimulationRunQueue.Run> runs = queue == null ? new ArrayList<SimulationRunQueue.Run>() : queue.getRuns();
		model.setRuns(runs);
		// setRuns fires a data change that clears the selection, so it is restored by finding the
		// run again (contains and indexOf use equals); if the run is gone, nothing stays selected.
		if (chosen != null && runs.contains(chosen)) {
			int row = runs.indexOf(chosen);
			table.setRowSelectionInterval(row, row);
		}
		long active = runs.stream().filter(SimulationRunQueue.Run::isActive).count();
		// For example, 5 runs with 2 active give "Run Queue (5, 2 active)", 5 runs with none
		// active give "Run Queue (5)", and no runs give plain "Run Queue".
		title.setText("Run Queue" + (runs.isEmpty() ? "" : " (" + runs.size() + (active > 0 ? ", " + active + " active" : "") + ")"));
		cards.show(body, runs.isEmpty() ? EMPTY : TABLE);
	}

	private SimulationRunQueue.Run chosen() {
		int row = table.getSelectedRow();
		// No row sorter is set, so a table row is the same index in the model's list; the bounds
		// check returns null when nothing is selected.
		return row >= 0 && row < model.runs.size() ? model.runs.get(row) : null;
	}

	private void openChosen() {
		SimulationRunQueue.Run run = chosen();
		if (run != null) {
			open.accept(run);
		}
	}

	private void configureTable() {
		table.setName("RunQueueTable");
		table.getAccessibleContext().setAccessibleName("Simulation runs, newest first");
		VCellFonts.setCategory(table, VCellFonts.Category.BODY);
		VCellFonts.setCategory(table.getTableHeader(), VCellFonts.Category.BODY);
		VCellFonts.followRowHeight(table);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setFillsViewportHeight(true);
		table.getTableHeader().setReorderingAllowed(false);

		// tab leaves the table instead of moving between cells; enter opens the run
		table.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
		table.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);

		// Preferred widths in column order (Dispatched, Simulation, Application, Where, Status);
		// the array must not be longer than the model's five columns.
		int[] widths = { 110, 160, 130, 60, 200 };
		for (int i = 0; i < widths.length; i++) {
			table.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
		}
		// The Status column's value is the Run itself, from getValueAt's default branch, so the
		// renderer can read progress and failure.
		table.getColumnModel().getColumn(RunsTableModel.STATUS)
				.setCellRenderer(new StatusRenderer());

		// double-click and enter open the run; a single click only selects
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Only an exact double-click opens the run; a triple click reports a count of 3
				// and does nothing.
				if (e.getClickCount() == 2) {
					openChosen();
				}
			}
		});
		// The WHEN_FOCUSED binding is checked before the table's own ancestor-level Enter binding,
		// so Enter opens the run instead of moving to the next row.
		table.getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "openRun");
		table.getActionMap().put("openRun", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				openChosen();
			}
		});
	}

	/** the time alone for today's runs, the date and time for earlier ones */
	static String describeDispatch(Date date) {
		if (date == null) {
			return "";
		}
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		Calendar now = Calendar.getInstance();
		// A run counts as today's when its year and day of year match now in the default time
		// zone, so a run at 23:50 yesterday shows with its date and one at 00:10 today shows the
		// time alone.
		boolean today = then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
				&& then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
		DateFormat format = today
				? DateFormat.getTimeInstance(DateFormat.SHORT)
				: DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
		return format.format(date);
	}

	/**
	 * Column constants are indexes into COLUMNS and must stay in the same order as the widths set
	 * in configureTable.
	 */
	private static final class RunsTableModel extends AbstractTableModel {
		static final int DISPATCHED = 0;
		static final int SIMULATION = 1;
		static final int APPLICATION = 2;
		static final int WHERE = 3;
		static final int STATUS = 4;
		private static final String[] COLUMNS = { "Dispatched", "Simulation", "Application", "Where", "Status" };

		private List<SimulationRunQueue.Run> runs = new ArrayList<>();

		void setRuns(List<SimulationRunQueue.Run> runs) {
			// The list is stored by reference, so the table shows the queue's own list as
			// returned.
			this.runs = runs;
			fireTableDataChanged();
		}

		@Override
		public int getRowCount() {
			return runs.size();
		}

		@Override
		public int getColumnCount() {
			return COLUMNS.length;
		}

		@Override
		public String getColumnName(int columnIndex) {
			return COLUMNS[columnIndex];
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			SimulationRunQueue.Run run = runs.get(rowIndex);
			return switch (columnIndex) {
				case DISPATCHED -> describeDispatch(run.getDispatched());
				case SIMULATION -> run.getSimulation().getName();
				case APPLICATION -> run.getOwnerName();
				// Any Where other than SERVER is shown as "Local".
				case WHERE -> run.getWhere() == SimulationRunQueue.Where.SERVER ? "Server" : "Local";
				// Reached for STATUS and returns the Run object rather than text.
				default -> run;
			};
		}
	}

	/** an active run with known progress shows a bar; any other run shows its status text */
	private static final class StatusRenderer implements TableCellRenderer {
		private final JProgressBar bar = new JProgressBar(0, 100);
		private final DefaultTableCellRenderer text = new DefaultTableCellRenderer();

		StatusRenderer() {
			bar.setStringPainted(true);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// One bar and one label are reused for every cell, so each property the code changes
			// is set again on every call.
			if (value instanceof SimulationRunQueue.Run run) {
				if (run.isActive() && run.getProgress() != null) {
					// Progress is taken as a fraction and scaled to the bar's 0 to 100 range, so
					// 0.456 becomes 46.
					bar.setValue((int) Math.round(run.getProgress().doubleValue() * 100.0));
					bar.setString(run.getStatus());
					bar.setToolTipText(run.getStatus());
					return bar;
				}
				JLabel label = (JLabel) text.getTableCellRendererComponent(table, run.getStatus(), isSelected, hasFocus, row, column);
				// the full status as a tooltip, in case the cell cuts it off
				label.setToolTipText(run.getStatus());
				if (run.isFailed() && !isSelected) {
					label.setForeground(VCellColors.getErrorForeground());
				} else if (!isSelected) {
					// the renderer is shared, so a previous error colour is reset
					label.setForeground(table.getForeground());
				}
				return label;
			}
			// A value that is not a Run is drawn as plain text by the default renderer.
			return text.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}
	}

}
