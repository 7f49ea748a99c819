package cbit.vcell.client.desktop.biomodel;

import cbit.gui.graph.GraphModel;
import cbit.vcell.biomodel.BioModel;
import cbit.vcell.client.desktop.biomodel.pathway.shapes.PathwayGraphModel;
import cbit.vcell.client.laf.VCellFonts;
import cbit.vcell.graph.ReactionCartoon;
import cbit.vcell.graph.ReactionCartoonFull;
import cbit.vcell.graph.ReactionCartoonMolecule;
import cbit.vcell.graph.structures.AllStructureSuite;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import org.calvotec.util.gui.GuiUtils;

/**
 * The biochemistry overview's editor panel: two live diagrams and a clickable outline, each row of
 * the outline handing over to the tab that holds it; the overview introduces the document, it does
 * not edit it.
 */
public class BiochemistrySummaryPanel extends DocumentEditorSubPanel {
	/**
	 * Asked for the pathway editor's graph model on every refresh. It is used only as a source of
	 * shape positions for the pathway preview.
	 */
	private final Supplier<GraphModel> livePathwayDiagram;
	// the diagrams take most of the width, the contents outline sits narrower on the right
	private final JPanel diagrams = new JPanel(new GridLayout(2, 1, 0, 12));
	private final RowsTableModel rowsModel = new RowsTableModel();
	private final JTable rowsTable = new JTable(rowsModel);
	private final JButton showButton = new JButton("Show");

	private BioModel bioModel = null;
	private DiagramPreview reactionPreview = null;
	private DiagramPreview pathwayPreview = null;

	public BiochemistrySummaryPanel(Supplier<GraphModel> livePathwayDiagram) {
		super();
		setName("BiochemistrySummaryPanel");
		this.livePathwayDiagram = livePathwayDiagram;
		setLayout(new BorderLayout());
		configureTable();

		// the right column: a heading, the contents table below it, and the Show button under the table
		JPanel right = new JPanel(new GridBagLayout());
		int y = 0;
		right.add(GuiUtils.createBoldJLabel("Contents"), row(y++, 0));
		GridBagConstraints tableCell = row(y++, 0);
		tableCell.fill = GridBagConstraints.BOTH;
		tableCell.weighty = 1.0;
		right.add(new JScrollPane(rowsTable), tableCell);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEADING, 8, 0));
		buttons.add(showButton);
		buttons.add(hint("or double-click a row"));
		right.add(buttons, row(y++, 4));

		JPanel content = new JPanel(new GridBagLayout());
		content.setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 12));
		GridBagConstraints leftCell = new GridBagConstraints();
		leftCell.gridx = 0;
		leftCell.gridy = 0;
		leftCell.fill = GridBagConstraints.BOTH;
		leftCell.weightx = 0.6;
		leftCell.weighty = 1;
		content.add(diagrams, leftCell);
		GridBagConstraints rightCell = new GridBagConstraints();
		rightCell.gridx = 1;
		rightCell.gridy = 0;
		rightCell.fill = GridBagConstraints.BOTH;
		rightCell.weightx = 0.4;
		rightCell.weighty = 1;
		rightCell.insets = new Insets(0, 24, 0, 0);
		content.add(right, rightCell);
		add(content, BorderLayout.CENTER);
		// recount whenever the panel becomes visible
		addHierarchyListener(e -> {
			// SHOWING_CHANGED fires on both show and hide; only becoming visible recounts. This
			// also picks up edits made in other tabs.
			if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing()) {
				refresh();
			}
		});
	}

	/**
	 * The same instance returns early, which keeps both previews and their graph models. Any other
	 * value, null included, drops both previews and builds new ones.
	 */
	public void setBioModel(BioModel bioModel) {
		if (this.bioModel == bioModel) {
			return;
		}
		this.bioModel = bioModel;
		diagrams.removeAll();
		reactionPreview = null;
		pathwayPreview = null;
		if (bioModel != null) {
			// rule-based models draw molecule shapes, reaction-based ones the full cartoon; chosen once per model
			boolean rules = !bioModel.getModel().getRbmModelContainer().getReactionRuleList().isEmpty();
			ReactionCartoon reactions = rules ? new ReactionCartoonMolecule() : new ReactionCartoonFull();
			reactions.setStructureSuite(new AllStructureSuite(() -> bioModel.getModel()));
			reactions.setModel(bioModel.getModel());
			// The emptiness check always answers false, so this preview always shows the diagram
			// card and never its empty label.
			reactionPreview = new DiagramPreview("ReactionDiagramPreview", "Reaction Diagram", reactions,
					() -> open(DocumentEditorTreeModel.DocumentEditorTreeFolderClass.MODEL_NODE),
					"No structures yet", () -> false);
			// its own graph model, apart from the pathway editor's
			PathwayGraphModel pathway = new PathwayGraphModel();
			pathway.setBioModel(bioModel);
			pathway.setPathwayModel(bioModel.getPathwayModel());
			pathwayPreview = new DiagramPreview("PathwayDiagramPreview", "Pathway Diagram", pathway,
					() -> open(DocumentEditorTreeModel.DocumentEditorTreeFolderClass.PATHWAY_NODE),
					"No pathway imported yet: find one with Tools \u203a Pathway Tools \u203a Pathway Lookup",
					() -> bioModel.getPathwayModel().getBiopaxObjects().isEmpty());
			diagrams.add(reactionPreview);
			diagrams.add(pathwayPreview);
		}
		diagrams.revalidate();
		refresh();
	}

	/** Rebuilds everything the model can change under us: counts and both diagrams' contents. */
	public void refresh() {
		// keep the selection across the reload so the Show button stays enabled
		int chosenRow = rowsTable.getSelectedRow();
		rowsModel.setRows(BiochemistrySummary.of(bioModel)); // columns don't change: no TableColumnModel rebuild
		if (chosenRow >= 0 && chosenRow < rowsModel.getRowCount()) {
			rowsTable.setRowSelectionInterval(chosenRow, chosenRow);
		}
		updateShowButton();
		if (reactionPreview != null) {
			// Null keeps the reaction cartoon's own placement, since there is no other canvas to
			// copy from.
			reactionPreview.refresh(null);
		}
		if (pathwayPreview != null) {
			// copy positions from the live pathway diagram
			pathwayPreview.refresh(livePathwayDiagram.get());
		}
	}

	/** The contents table. */
	JTable getRowsTable() {
		return rowsTable;
	}

	/**
	 * Intentionally empty: selecting objects elsewhere in the document does not change the
	 * overview.
	 */
	@Override
	protected void onSelectedObjectsChange(Object[] selectedObjects) {
	}

	/** Switches the editor to the given folder's tab. */
	private void open(DocumentEditorTreeModel.DocumentEditorTreeFolderClass folderClass) {
		// Only the folder class is given; the other two parts of the view are null.
		setActiveView(new SelectionManager.ActiveView(null, folderClass, null));
	}

	private void configureTable() {
		// name, fonts and an accessible name for screen readers
		rowsTable.setName("BiochemistrySummaryTable");
		VCellFonts.setCategory(rowsTable, VCellFonts.Category.BODY);
		VCellFonts.setCategory(rowsTable.getTableHeader(), VCellFonts.Category.BODY);
		VCellFonts.followRowHeight(rowsTable);
		rowsTable.getAccessibleContext().setAccessibleName("What the physiology and pathway hold");
		rowsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		rowsTable.setFillsViewportHeight(true);
		rowsTable.getTableHeader().setReorderingAllowed(false);
		rowsTable.getColumnModel().getColumn(0).setPreferredWidth(260);
		rowsTable.getColumnModel().getColumn(1).setPreferredWidth(70);
		// TAB leaves the table instead of moving between cells
		rowsTable.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
		rowsTable.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
		rowsTable.setDefaultRenderer(Object.class, new RowRenderer());
		// Integer needs its own registration. Otherwise JTable's built-in Number renderer would
		// serve the count column instead of RowRenderer.
		rowsTable.setDefaultRenderer(Integer.class, new RowRenderer());
		rowsTable.getSelectionModel().addListSelectionListener(e -> updateShowButton());
		rowsTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					showChosen();
				}
			}
		});
		// By default ENTER moves the table to the next row; here it opens the selected row's tab
		// instead.
		rowsTable.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "showRow");
		rowsTable.getActionMap().put("showRow", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showChosen();
			}
		});
		showButton.setName("BiochemistrySummaryShowButton");
		showButton.setToolTipText("Open the chosen row's tab (or double-click it)");
		showButton.addActionListener(e -> showChosen());
	}

	/**
	 * Null when nothing is selected, or when the selected index falls outside the current rows.
	 */
	private BiochemistrySummary.Row chosenRow() {
		int row = rowsTable.getSelectedRow();
		return (row >= 0 && row < rowsModel.rows.size()) ? rowsModel.rows.get(row) : null;
	}

	private void showChosen() {
		BiochemistrySummary.Row row = chosenRow();
		// Every row built by the summary names a tab, headings included, so a heading opens its
		// group's tab too.
		if (row != null && row.opens() != null) {
			open(row.opens());
		}
	}

	private void updateShowButton() {
		BiochemistrySummary.Row row = chosenRow();
		showButton.setEnabled(row != null && row.opens() != null);
	}

	/** Two columns, the row label and its count; counts are typed as Integer so they right-align. */
	private static final class RowsTableModel extends AbstractTableModel {
		/**
		 * Always replaced as a whole by setRows and never edited in place.
		 */
		private List<BiochemistrySummary.Row> rows = new ArrayList<>();

		void setRows(List<BiochemistrySummary.Row> rows) {
			this.rows = rows;
			fireTableDataChanged();
		}

		@Override
		public int getRowCount() {
			return rows.size();
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public String getColumnName(int column) {
			return column == 0 ? "In the Model" : "Count";
		}

		@Override
		public Class<?> getColumnClass(int column) {
			return column == 0 ? String.class : Integer.class;
		}

		@Override
		public Object getValueAt(int row, int column) {
			BiochemistrySummary.Row r = rows.get(row);
			return column == 0 ? r.label() : r.count();
		}
	}

	/** Stock renderer with bold group headings, indented detail rows and right-aligned counts. */
	private final class RowRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// The row is looked up by view index, which matches the model only while the table is
			// neither sorted nor filtered.
			boolean heading = rowsModel.rows.get(row).heading();
			setHorizontalAlignment(value instanceof Integer ? SwingConstants.RIGHT : SwingConstants.LEFT);
			setFont(heading ? table.getFont().deriveFont(Font.BOLD) : table.getFont());
			// indent the first column's detail rows; headings sit flush
			int indent = (column == 0 && !heading) ? 20 : 4;
			// The superclass call sets a fresh border each time, so wrapping it here does not pile
			// up across calls.
			setBorder(BorderFactory.createCompoundBorder(getBorder(), BorderFactory.createEmptyBorder(0, indent, 0, 4)));
			return this;
		}
	}

	/** The hint label, recolored when the look and feel changes. */
	private static JLabel hint(String text) {
		// The color is set in updateUI so it follows look-and-feel switches. A color set once
		// would keep the old theme's value.
		return new JLabel(text) {
			@Override
			public void updateUI() {
				super.updateUI();
				setForeground(UIManager.getColor("Label.disabledForeground"));
			}
		};
	}

	/** A cell in the right column's single column, anchored at the line start, with the given top inset. */
	private static GridBagConstraints row(int y, int top) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = y;
		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.weightx = 1;
		// Every cell gets a 4 px bottom gap in addition to its given top inset.
		gbc.insets = new Insets(top, 0, 4, 0);
		return gbc;
	}
}
