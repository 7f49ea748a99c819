package cbit.vcell.client.desktop;

import cbit.vcell.biomodel.BioModel;
import cbit.vcell.client.ModelExplorerWindowManager;
import cbit.vcell.client.desktop.biomodel.BioModelsNetModelInfo;
import cbit.vcell.client.desktop.biomodel.BioModelsNetPanel;
import cbit.vcell.client.laf.VCellColors;
import cbit.vcell.client.laf.VCellFonts;
import cbit.vcell.clientdb.ClientDocumentManager;
import cbit.vcell.clientdb.DatabaseEvent;
import cbit.vcell.clientdb.DatabaseListener;
import cbit.vcell.clientdb.DocumentManager;
import cbit.vcell.desktop.ModelExplorerDetailsPanel;
import cbit.vcell.desktop.ModelExplorerTableModel;
import cbit.vcell.desktop.ModelExplorerTree;
import cbit.vcell.desktop.ModelExplorerTreeRenderer;
import cbit.vcell.desktop.SearchOptions;
import cbit.vcell.geometry.GeometryInfo;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.calvotec.util.document.BioModelInfo;
import org.calvotec.util.document.User;
import org.calvotec.util.document.VCDocumentInfo;

/**
 * The Model Explorer's database browser: the models and geometries the user can reach,
 * shown as a tree of folders or as a table, with a search box that filters the lists as
 * it's typed, a filter bar, a details panel for the selected model, and a comparison of
 * two models. The lists are rebuilt when the database reports a change.
 */
public class ModelExplorerPanel extends JPanel {

	private static final Logger lg = LogManager.getLogger(ModelExplorerPanel.class);

	/*
	 * card names: the tree view shows folders, the table view one row per model;
	 * the body shows the views or the logged-out message
	 */
	private static final String TREE = "tree";
	private static final String TABLE = "table";
	private static final String LOGGED_OUT = "loggedOut";
	/**
	 * Searches matching fewer models than this open every folder down to the models.
	 */
	private static final int EXPAND_ALL_UNDER = 400;

	private final ModelExplorerWindowManager manager;
	private final DefaultTreeModel treeModel = new DefaultTreeModel(new DefaultMutableTreeNode("Model Explorer"));
	private final JTree tree = new JTree(treeModel);
	private final ModelExplorerTreeRenderer renderer = new ModelExplorerTreeRenderer();
	private final ModelExplorerTableModel tableModel = new ModelExplorerTableModel();
	private final JTable table = new JTable(tableModel);
	private final ModelExplorerTableModel.Renderer tableRenderer = new ModelExplorerTableModel.Renderer();
	private final CardLayout viewCards = new CardLayout();
	private final JPanel views = new JPanel(viewCards);
	private final JToggleButton treeViewButton = new JToggleButton("Tree");
	private final JToggleButton tableViewButton = new JToggleButton("Table");
	private boolean tableShown = false;
	private final ModelExplorerDetailsPanel details = new ModelExplorerDetailsPanel();

	private final WelcomePanel.SearchField searchField = new WelcomePanel.SearchField(
			"Search models, geometries and the BioModels Database");
	private final Timer searchPause = new Timer(200, e -> rebuild());
	private final SearchOptionsPanel searchOptions = new SearchOptionsPanel(searchPause::restart);
	private final JToggleButton filtersButton = new JToggleButton();
	private final JPanel optionsHolder = new JPanel(new BorderLayout());
	private final JPanel leftColumn = new JPanel(new BorderLayout(0, 8));
	private final JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
	/*
	 * where the divider was before the filter bar widened the left column; when the bar
	 * closes again the divider returns there. -1 when the divider wasn't moved
	 */
	private int dividerBeforeOptions = -1;
	private final JLabel status = new JLabel(" ");

	private final CardLayout cards = new CardLayout();
	private final JPanel body = new JPanel(cards);

	private final DatabaseListener databaseListener = new DatabaseListener() {
		public void databaseDelete(DatabaseEvent event) { rebuildLater(); }
		public void databaseInsert(DatabaseEvent event) { rebuildLater(); }
		public void databaseRefresh(DatabaseEvent event) { rebuildLater(); }
		public void databaseUpdate(DatabaseEvent event) { rebuildLater(); }
	};

	private DocumentManager documentManager = null;
	/**
	 * The BioModels Database's list, read once in the background on first use; null until
	 * it arrives (or is known to have failed, which is an empty list).
	 */
	private List<BioModelsNetModelInfo> bioModelsDatabase = null;
	private boolean bioModelsDatabaseRequested = false;
	/**
	 * Non-null while a listing runs in the background.
	 */
	private SwingWorker<DefaultMutableTreeNode, Void> building = null;
	/*
	 * one rebuild in flight at a time: a change arriving mid-build is coalesced into one
	 * more build once it has come back
	 */
	private boolean rebuildAgain = false;
	/**
	 * A model to select once listed; kept across rebuilds until found or dropped.
	 */
	private VCDocumentInfo pendingTarget = null;
	private boolean firstBuild = true;

	/*
	 * the comparison bar: "Compare" names two selected models; picking finishes a
	 * comparison begun with startComparison. Built once, shown by the selection
	 */
	private final JPanel compareBar = new JPanel(new BorderLayout(12, 0));
	private final JLabel compareMessage = new JLabel();
	private final JButton compareButton = new JButton("Compare");
	private final JButton cancelCompareButton = new JButton("Cancel");
	/**
	 * The model a comparison is in progress for (its first choice), until the second is
	 * picked; null the rest of the time.
	 */
	private VCDocumentInfo comparing = null;
	/*
	 * how many loaded BioModels stay cached for the details panel
	 */
	private static final int LOADED_MODELS_KEPT = 4;

	public ModelExplorerPanel(ModelExplorerWindowManager manager) {
		super(new BorderLayout(0, 8));
		this.manager = manager;
		setName("ModelExplorerPanel");
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		add(createBody(), BorderLayout.CENTER);
		details.setOpener(manager::openModel);
		details.setImporter(manager::importModel);
		details.setSelector(this::selectModel);
		details.setModelLoader(this::loadBioModel);
		cards.show(body, LOGGED_OUT);
	}

	/*
	 * ---------------- sources ----------------
	 */

	public void setDocumentManager(DocumentManager documentManager) {
		if (documentManager == this.documentManager) {
			return;
		}
		if (null != this.documentManager) {
			// The listener moves with the manager, so changes in a previous user's database no
			// longer trigger rebuilds.
			this.documentManager.removeDatabaseListener(databaseListener);
		}
		this.documentManager = documentManager;
		if (null != documentManager) {
			documentManager.addDatabaseListener(databaseListener);
		}
		// TREE here is the split holding both views and the details; LOGGED_OUT is the message.
		cards.show(body, null == documentManager ? LOGGED_OUT : TREE);
		if (null == documentManager) {
			stopComparison();
		}
		/*
		 * a different user (or none) gets the default expansion again
		 */
		firstBuild = true;
		rebuild();
	}

	public void showModel(VCDocumentInfo target) {
		if (null == target) {
			return;
		}
		pendingTarget = target;
		// While a listing is in flight, showTree selects the target once the models are listed.
		if (null == building) {
			selectPendingTarget();
		}
	}

	/*
	 * ---------------- construction ----------------
	 */

	private JComponent createTop() {
		searchField.setName("ModelExplorerSearch");
		searchField.setToolTipText("Finds models by name, owner or description; BioModels Database models by name or ID");
		searchField.putClientProperty("JTextField.variant", "search");
		// One rebuild fires 200 ms after the last keystroke or filter change, not one per change.
		searchPause.setRepeats(false);
		searchField.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) { searchPause.restart(); }
			public void removeUpdate(DocumentEvent e) { searchPause.restart(); }
			public void changedUpdate(DocumentEvent e) { searchPause.restart(); }
		});
		// Clearing the text changes the document, so the listing is rebuilt through the listener.
		searchField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "clearSearch");
		searchField.getActionMap().put("clearSearch", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				searchField.setText("");
			}
		});

		JLabel searchLabel = new JLabel("Search");
		searchLabel.setLabelFor(searchField);

		filtersButton.setName("ModelExplorerFilters");
		filtersButton.addActionListener(e -> showOptions(filtersButton.isSelected()));

		JButton refresh = new JButton("Refresh");
		refresh.setName("ModelExplorerRefresh");
		refresh.setToolTipText("Lists the database's models again, as the server has them now");
		refresh.addActionListener(e -> refreshFromServer());

		status.setName("ModelExplorerStatus");
		status.setForeground(VCellColors.getDimForeground());
		VCellFonts.setCategory(status, VCellFonts.Category.CAPTION);

		treeViewButton.setName("ModelExplorerTreeView");
		treeViewButton.setToolTipText("The models in their folders");
		treeViewButton.setSelected(true);
		treeViewButton.addActionListener(e -> showView(false));
		tableViewButton.setName("ModelExplorerTableView");
		tableViewButton.setToolTipText("The models in a table, one row each: click a column's heading to sort by it");
		tableViewButton.addActionListener(e -> showView(true));
		treeViewButton.putClientProperty("JButton.buttonType", "segmented");
		treeViewButton.putClientProperty("JButton.segmentPosition", "first");
		tableViewButton.putClientProperty("JButton.buttonType", "segmented");
		tableViewButton.putClientProperty("JButton.segmentPosition", "last");
		JPanel viewSwitch = new JPanel(new GridLayout(1, 2, 0, 0));
		viewSwitch.setOpaque(false);
		viewSwitch.add(treeViewButton);
		viewSwitch.add(tableViewButton);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEADING, 6, 0));
		buttons.setOpaque(false);
		buttons.add(viewSwitch);
		buttons.add(filtersButton);
		buttons.add(refresh);
		JPanel buttonRow = new JPanel(new BorderLayout(8, 0));
		buttonRow.setOpaque(false);
		buttonRow.add(buttons, BorderLayout.WEST);
		buttonRow.add(status, BorderLayout.EAST);

		JPanel searchRow = new JPanel(new BorderLayout(8, 0));
		searchRow.setOpaque(false);
		searchRow.add(searchLabel, BorderLayout.WEST);
		searchRow.add(searchField, BorderLayout.CENTER);
		/*
		 * the search line above the view switch and buttons
		 */
		JPanel searchRows = new JPanel(new BorderLayout(0, 6));
		searchRows.setOpaque(false);
		searchRows.add(searchRow, BorderLayout.NORTH);
		searchRows.add(buttonRow, BorderLayout.SOUTH);

		/*
		 * the filter bar sits between the search rows and the tree; showOptions moves
		 * the splitter to fit it
		 */
		optionsHolder.setOpaque(false);
		optionsHolder.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 0, 1, 0, UIManager.getColor("Separator.foreground")),
				BorderFactory.createEmptyBorder(8, 0, 8, 0)));
		searchOptions.setNote("BioModels Database models are found by their names and IDs only.");
		JPanel natural = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
		natural.setOpaque(false);
		natural.add(searchOptions);
		optionsHolder.add(natural, BorderLayout.CENTER);
		optionsHolder.setVisible(false);
		showFiltersChanged();

		JPanel top = new JPanel(new BorderLayout(0, 8));
		top.setOpaque(false);
		top.add(searchRows, BorderLayout.NORTH);
		top.add(optionsHolder, BorderLayout.CENTER);
		top.add(createCompareBar(), BorderLayout.SOUTH);
		return top;
	}

	/**
	 * The comparison bar: hidden until two models are selected or a model to compare with
	 * is being picked, then naming both and what Compare will do.
	 */
	private JComponent createCompareBar() {
		compareBar.setName("ModelExplorerCompareBar");
		compareMessage.setName("ModelExplorerCompareMessage");
		compareButton.setName("ModelExplorerCompare");
		compareButton.addActionListener(e -> compareSelected());
		cancelCompareButton.setName("ModelExplorerCancelCompare");
		cancelCompareButton.setToolTipText("Stops picking a model to compare with (Esc)");
		cancelCompareButton.addActionListener(e -> stopComparison());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING, 6, 0));
		buttons.setOpaque(false);
		buttons.add(compareButton);
		buttons.add(cancelCompareButton);
		compareBar.add(compareMessage, BorderLayout.CENTER);
		compareBar.add(buttons, BorderLayout.EAST);
		compareBar.setVisible(false);
		return compareBar;
	}

	private JComponent createBody() {
		tree.setName("ModelExplorerTree");
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		tree.setCellRenderer(renderer);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		tree.getAccessibleContext().setAccessibleName("Models, by folder");
		VCellFonts.followRowHeight(tree);
		ToolTipManager.sharedInstance().registerComponent(tree);
		// the details follow the selection, once the tree has moved its lead path (a Ctrl+click
		// moves it after the selection listeners ran)
		tree.addTreeSelectionListener(e -> SwingUtilities.invokeLater(this::showSelected));
		tree.addMouseListener(new MouseAdapter() {
			/** The row under a double-click's first press: the comparison bar can move the tree before the second. */
			private TreePath firstPressed;

			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() != 2 || !SwingUtilities.isLeftMouseButton(e)) {
					return;
				}
				TreePath path = firstPressed;
				if (null == path) {
					return;
				}
				// the second press selected whichever row had moved under the pointer
				if (!path.equals(tree.getLeadSelectionPath())) {
					tree.setSelectionPath(path);
				}
				activate(objectOf(path));
			}

			@Override
			public void mousePressed(MouseEvent e) {
				if (1 == e.getClickCount()) {
					firstPressed = tree.getPathForLocation(e.getX(), e.getY());
				}
				maybeShowMenu(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) { maybeShowMenu(e); }

			private void maybeShowMenu(MouseEvent e) {
				if (!e.isPopupTrigger()) {
					return;
				}
				TreePath path = tree.getPathForLocation(e.getX(), e.getY());
				if (null == path) {
					return;
				}
				/*
				 * right-clicking one of two selected models offers to compare them
				 * instead of the single-model menu
				 */
				if (tree.isPathSelected(path) && 2 == tree.getSelectionCount()) {
					showCompareMenu(tree, e.getX(), e.getY());
					return;
				}
				tree.setSelectionPath(path);
				showMenu(objectOf(path), tree, e.getX(), e.getY());
			}
		});
		tree.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "openModel");
		tree.getActionMap().put("openModel", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				TreePath path = focusedPath();
				if (null == path) {
					return;
				}
				// Enter opens a document or a BioModels Database entry; on a folder it toggles it
				// open or closed.
				if (isOpenable(objectOf(path))) {
					activate(objectOf(path));
				} else if (tree.isExpanded(path)) {
					tree.collapsePath(path);
				} else {
					tree.expandPath(path);
				}
			}
		});
		// Esc ends a comparison
		tree.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "stopComparison");
		tree.getActionMap().put("stopComparison", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				stopComparison();
			}
		});
		JScrollPane treeScroll = new JScrollPane(tree);
		views.add(treeScroll, TREE);
		views.add(createTable(), TABLE);
		views.setMinimumSize(new Dimension(220, 100));
		details.setMinimumSize(new Dimension(260, 100));
		leftColumn.setOpaque(false);
		leftColumn.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 6));
		leftColumn.add(createTop(), BorderLayout.NORTH);
		leftColumn.add(views, BorderLayout.CENTER);
		leftColumn.setMinimumSize(new Dimension(220, 100));
		split.setLeftComponent(leftColumn);
		split.setRightComponent(details);
		split.setName("ModelExplorerSplit");
		split.setResizeWeight(0.42);
		split.setContinuousLayout(true);
		split.setBorder(BorderFactory.createEmptyBorder());

		JLabel loggedOut = new JLabel(
				"<html><div style='text-align:center'>Log in to explore the VCell database.<br>The welcome window and Account menu have the ways to log in.</div></html>",
				SwingConstants.CENTER);
		loggedOut.setName("ModelExplorerLoggedOut");
		loggedOut.setForeground(VCellColors.getDimForeground());

		body.add(split, TREE);
		body.add(loggedOut, LOGGED_OUT);
		return body;
	}

	/**
	 * The flat view: one row per model (or geometry), sorted by a clicked heading.
	 * Double-click, Enter, right-click and Esc act as they do in the tree.
	 */
	private JComponent createTable() {
		table.setName("ModelExplorerTable");
		table.getAccessibleContext().setAccessibleName("Models, one row each");
		table.setAutoCreateRowSorter(true);
		// JTable picks renderers by column class, so each class the columns report gets this
		// renderer.
		for (Class<?> renderedClass : new Class<?>[] {Object.class, String.class, Date.class, Integer.class, Long.class}) {
			table.setDefaultRenderer(renderedClass, tableRenderer);
		}
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.setFillsViewportHeight(true);
		table.setShowGrid(false);
		VCellFonts.followRowHeight(table);
		/*
		 * columns keep their widths; the ones past the window's edge are reached by
		 * scrolling right
		 */
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		// Nine widths for nine columns; the model must have at least that many or getColumn fails.
		int[] columnWidths = {240, 80, 150, 100, 150, 64, 110, 240, 90};
		for (int column = 0; column < columnWidths.length; column++) {
			table.getColumnModel().getColumn(column).setPreferredWidth(columnWidths[column]);
		}
		// Tab and Shift-Tab move the focus out of the table, as elsewhere
		table.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
		table.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);

		table.getSelectionModel().addListSelectionListener(e -> {
			// Skips drag updates, and ignores selection changes made while the table is hidden,
			// such as those from setRows, which would otherwise replace the tree's details.
			if (!e.getValueIsAdjusting() && tableShown) {
				showSelected();
			}
		});
		table.addMouseListener(new MouseAdapter() {
			/** The row under a double-click's first press, as in the tree. */
			private int firstPressed = -1;

			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() != 2 || !SwingUtilities.isLeftMouseButton(e)) {
					return;
				}
				int row = firstPressed;
				if (row >= 0) {
					if (row != table.getSelectionModel().getLeadSelectionIndex()) {
						table.setRowSelectionInterval(row, row);
					}
					// The table may be sorted, so view rows are mapped to model rows before
					// reading.
					activate(tableModel.getRow(table.convertRowIndexToModel(row)).model());
				}
			}

			@Override
			public void mousePressed(MouseEvent e) {
				if (1 == e.getClickCount()) {
					firstPressed = table.rowAtPoint(e.getPoint());
				}
				maybeShowMenu(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) { maybeShowMenu(e); }

			private void maybeShowMenu(MouseEvent e) {
				if (!e.isPopupTrigger()) {
					return;
				}
				int row = table.rowAtPoint(e.getPoint());
				if (row < 0) {
					return;
				}
				// right-clicking one of two selected rows offers to compare them, as the tree does
				if (table.isRowSelected(row) && 2 == table.getSelectedRowCount()) {
					showCompareMenu(table, e.getX(), e.getY());
					return;
				}
				// Right-clicking outside a two-row selection selects just the clicked row, so the
				// menu acts on it.
				table.setRowSelectionInterval(row, row);
				showMenu(tableModel.getRow(table.convertRowIndexToModel(row)).model(), table, e.getX(),
						e.getY());
			}
		});
		// Both conditions so Enter and Esc work whether the table itself or a child of it has
		// focus.
		for (int condition : new int[] {JComponent.WHEN_FOCUSED, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT}) {
			table.getInputMap(condition).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "openModel");
			table.getInputMap(condition).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "stopComparison");
		}
		table.getActionMap().put("openModel", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				activate(focusedObject());
			}
		});
		table.getActionMap().put("stopComparison", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				stopComparison();
			}
		});
		return new JScrollPane(table);
	}

	/**
	 * Switches to the table or the tree, carrying the selected documents across.
	 */
	private void showView(boolean flat) {
		treeViewButton.setSelected(!flat);
		tableViewButton.setSelected(flat);
		// The buttons are set before this early return because a click on the active toggle would
		// otherwise deselect it.
		if (flat == tableShown) {
			return;
		}
		// Taken from the view still showing, before tableShown flips which view selectedDocuments
		// reads.
		List<VCDocumentInfo> carrying = selectedDocuments();
		tableShown = flat;
		viewCards.show(views, flat ? TABLE : TREE);
		if (flat) {
			selectInTable(carrying);
		} else {
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeModel.getRoot();
			List<TreePath> paths = new ArrayList<>();
			for (VCDocumentInfo carried : carrying) {
				TreePath path = ModelExplorerTree.find(root, carried);
				if (null != path) {
					paths.add(path);
				}
			}
			if (1 == paths.size()) {
				select(paths.get(0));
			} else if (!paths.isEmpty()) {
				/*
				 * select() opens a path's folders and scrolls; several at once just
				 * need the folders opened
				 */
				for (TreePath path : paths) {
					tree.expandPath(path.getParentPath());
				}
				tree.setSelectionPaths(paths.toArray(new TreePath[0]));
			}
		}
		/*
		 * the details panel and the comparison bar follow the view now shown
		 */
		showSelected();
		(flat ? table : tree).requestFocusInWindow();
	}

	/* selects the rows holding `documents` in the table's current sort, scrolling to the first */
	private void selectInTable(List<VCDocumentInfo> documents) {
		table.clearSelection();
		int anchor = -1;
		for (VCDocumentInfo document : documents) {
			for (int row = 0; row < tableModel.getRowCount(); row++) {
				if (!rowHolds(tableModel.getRow(row), document)) {
					continue;
				}
				int viewRow = table.convertRowIndexToView(row);
				// A row hidden by the sorter has no view index; the document is skipped.
				if (viewRow < 0) {
					break;
				}
				table.addRowSelectionInterval(viewRow, viewRow);
				if (anchor < 0) {
					anchor = viewRow;
				}
				// Only the first row holding a document is selected; the scroll anchor is the
				// first document's row, not the topmost.
				break;
			}
		}
		if (anchor >= 0) {
			table.scrollRectToVisible(table.getCellRect(anchor, 0, true));
		}
	}

	private static boolean rowHolds(ModelExplorerTree.TableRow row, VCDocumentInfo document) {
		// A row matches on its latest version or any of its versions, by version key.
		if (versionKey(row.latest()).equals(versionKey(document))) {
			return true;
		}
		for (VCDocumentInfo version : row.model().versions()) {
			if (versionKey(version).equals(versionKey(document))) {
				return true;
			}
		}
		return false;
	}

	/*
	 * ---------------- fetching ----------------
	 */

	/**
	 * The most recently loaded BioModels, by version key; the least recently used is
	 * dropped first.
	 */
	private final Map<String, BioModel> loadedModels =
			new LinkedHashMap<>(8, 0.75f, true) {
				@Override
				protected boolean removeEldestEntry(Map.Entry<String, BioModel> eldest) {
					// Checked after every put. The map is in access order (the constructor's third
					// argument), so a get also counts as use; with the limit of 4, loading a fifth
					// model drops whichever of the four was read or stored longest ago.
					return size() > LOADED_MODELS_KEPT;
				}
			};

	private void loadBioModel(BioModelInfo info, Consumer<BioModel> done, Consumer<String> failed) {
		String key = versionKey(info);
		BioModel loaded = loadedModels.get(key);
		if (null != loaded) {
			done.accept(loaded);
			return;
		}
		// Taken once so the background load uses the manager current when it started, even if a
		// login change swaps it.
		DocumentManager documentManager = this.documentManager;
		if (null == documentManager) {
			failed.accept("not logged in");
			return;
		}
		new SwingWorker<BioModel, Void>() {
			@Override
			protected BioModel doInBackground() throws Exception {
				return documentManager.getBioModel(info);
			}

			@Override
			protected void done() {
				try {
					BioModel bioModel = get();
					loadedModels.put(key, bioModel);
					done.accept(bioModel);
				} catch (ExecutionException e) {
					lg.warn("Could not load " + info.getVersion().getName() + " for its reaction diagram", e.getCause());
					// Falls back to a fixed phrase when the failure has no cause or no message.
					failed.accept(null != e.getCause() && null != e.getCause().getMessage()
							? e.getCause().getMessage() : "it couldn't be read");
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}.execute();
	}

	/*
	 * ---------------- building ----------------
	 */

	private void rebuildLater() {
		// rebuild reads and changes Swing components, so it runs on the event thread whichever
		// thread reports the change.
		SwingUtilities.invokeLater(this::rebuild);
	}

	private void rebuild() {
		// A rebuild from any source makes the pending keystroke rebuild redundant; stopping the
		// timer keeps the search from listing twice.
		searchPause.stop();
		/*
		 * the filter button's count, as soon as a filter is touched - the tree build
		 * can take a while
		 */
		showFiltersChanged();
		// Any number of requests arriving mid-build collapse into this one flag, so at most one
		// more build follows the current one.
		if (null != building) {
			rebuildAgain = true;
			return;
		}
		// Only the first call starts the BioModels Database read; until it returns, the build gets
		// null for that list, and its completion rebuilds again with the entries.
		loadBioModelsDatabase();
		DocumentManager documentManager = this.documentManager;
		String searchText = searchField.getText();
		SearchOptions options = searchOptions.getOptions();
		// Everything the background build needs is read here, on the event thread; doInBackground
		// sees only these locals and never touches Swing components or fields that may change
		// meanwhile.
		List<BioModelsNetModelInfo> bioModelsDatabase = this.bioModelsDatabase;
		/*
		 * the first build opens the default folders; later ones keep what was open
		 */
		Set<String> expanded = firstBuild ? null : expandedKeys();
		String selected = keyOf(tree.getSelectionPath());
		status.setText("Listing...");
		building = new SwingWorker<DefaultMutableTreeNode, Void>() {
			@Override
			protected DefaultMutableTreeNode doInBackground() {
				User user = null == documentManager ? null : documentManager.getUser();
				if (null == user) {
					return new DefaultMutableTreeNode("Model Explorer");
				}
				List<VCDocumentInfo> models = new ArrayList<>(List.of(documentManager.getBioModelInfos()));
				models.addAll(List.of(documentManager.getMathModelInfos()));
				List<VCDocumentInfo> geometries = new ArrayList<>(List.of(documentManager.getGeometryInfos()));
				return ModelExplorerTree.build(new ModelExplorerTree.Input(models, geometries, user, searchText,
						options, bioModelsDatabase, new Date()));
			}

			@Override
			protected void done() {
				// Cleared before showTree runs, so a selectPendingTarget that clears the search
				// and calls rebuild starts a new listing at once instead of only setting
				// rebuildAgain, and showModel sees no listing in flight.
				building = null;
				try {
					showTree(get(), expanded, selected, !searchText.isBlank());
				} catch (InterruptedException | ExecutionException e) {
					lg.error("Could not list the models", e);
					status.setText("Could not list the models");
				}
				if (rebuildAgain) {
					rebuildAgain = false;
					rebuild();
				}
			}
		};
		building.execute();
	}

	private void showTree(DefaultMutableTreeNode root, Set<String> expanded, String selected, boolean searching) {
		// Read before setRows replaces the rows, since the selection is lost with them.
		List<VCDocumentInfo> tableSelected = tableShown ? selectedDocuments() : List.of();
		treeModel.setRoot(root);
		tableModel.setRows(ModelExplorerTree.tableRows(root));
		if (tableShown && null == pendingTarget) {
			// a rebuild keeps the table's selection; a pending target replaces it below
			selectInTable(tableSelected);
		}
		int models = ModelExplorerTree.modelsUnder(root).size();
		status.setText(null == documentManager ? " " : String.format("%,d models and geometries", models));
		// Default expansion on the first build after a user change and on every search; after a
		// search the previously open folders are reopened as well.
		if (null == expanded || searching) {
			/*
			 * open the top folders and the public folder's owners; a search with fewer
			 * than EXPAND_ALL_UNDER matches opens everything down to the models
			 */
			for (int i = 0; i < root.getChildCount(); i++) {
				DefaultMutableTreeNode folder = (DefaultMutableTreeNode) root.getChildAt(i);
				tree.expandPath(new TreePath(folder.getPath()));
				if (!(folder.getUserObject() instanceof ModelExplorerTree.Folder about)
						|| ModelExplorerTree.Section.PUBLIC != about.getSection()) {
					continue;
				}
				for (int j = 0; j < folder.getChildCount(); j++) {
					tree.expandPath(new TreePath(((DefaultMutableTreeNode) folder.getChildAt(j)).getPath()));
				}
			}
			// A search matching 400 models or more opens only the top folders and the public
			// owners.
			if (searching && models < EXPAND_ALL_UNDER) {
				expandDownToModels(root);
			}
		}
		if (null != expanded) {
			expandKeys(root, expanded);
		}
		// From now on rebuilds keep the user's expansion instead of the defaults.
		firstBuild = false;
		/*
		 * a pending target is selected now that the models are listed; otherwise the
		 * previous selection is restored if it's still there
		 */
		if (null != pendingTarget) {
			selectPendingTarget();
		} else if (null != selected) {
			TreePath path = findKey(root, selected);
			if (null != path) {
				select(path);
			} else {
				// The previous selection no longer exists in this listing, so the details are
				// cleared.
				details.show(null, null);
			}
		} else {
			details.show(null, null);
		}
		// In the table view the details and comparison bar follow the table's new rows rather than
		// the tree selection made above.
		if (tableShown) {
			showSelected();
		}
	}

	/**
	 * Opens every folder down to the level of the models, so the models the search matched
	 * are visible. Models, versions and BioModels Database entries aren't opened, nor a
	 * BioModels Database folder with more than 400 entries.
	 */
	private void expandDownToModels(DefaultMutableTreeNode node) {
		Object object = node.getUserObject();
		if (object instanceof ModelExplorerTree.Model || object instanceof VCDocumentInfo
				|| object instanceof BioModelsNetModelInfo) {
			return;
		}
		if (object instanceof ModelExplorerTree.Folder about
				&& ModelExplorerTree.Section.BIOMODELS_DATABASE == about.getSection() && node.getChildCount() > 400) {
			return;
		}
		// The root is hidden and needs no expanding.
		if (null != node.getParent()) {
			tree.expandPath(new TreePath(node.getPath()));
		}
		for (int i = 0; i < node.getChildCount(); i++) {
			expandDownToModels((DefaultMutableTreeNode) node.getChildAt(i));
		}
	}

	private void loadBioModelsDatabase() {
		if (bioModelsDatabaseRequested) {
			return;
		}
		// Set before the worker starts and never reset, so the list is read at most once per
		// panel, whichever user is logged in; a failed read becomes an empty list and isn't
		// retried.
		bioModelsDatabaseRequested = true;
		new SwingWorker<List<BioModelsNetModelInfo>, Void>() {
			@Override
			protected List<BioModelsNetModelInfo> doInBackground() throws Exception {
				return BioModelsNetPanel.readModels();
			}

			@Override
			protected void done() {
				try {
					bioModelsDatabase = get();
				} catch (InterruptedException | ExecutionException e) {
					lg.error("Could not read the BioModels Database's list", e);
					bioModelsDatabase = List.of();
				}
				rebuild();
			}
		}.execute();
	}

	/**
	 * Re-reads the lists from the server, then rebuilds.
	 */
	private void refreshFromServer() {
		DocumentManager documentManager = this.documentManager;
		if (null == documentManager) {
			return;
		}
		status.setText("Refreshing...");
		new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				// only the client document manager keeps lists that can be re-read
				if (documentManager instanceof ClientDocumentManager client) {
					client.initAllDatabaseInfos();
				}
				return null;
			}

			@Override
			protected void done() {
				try {
					get();
				} catch (InterruptedException | ExecutionException e) {
					lg.error("Could not refresh the database's lists", e);
					// the older lists are rebuilt and shown anyway
				}
				rebuild();
			}
		}.execute();
	}

	/*
	 * ---------------- filters ----------------
	 */

	/**
	 * The filter bar, shown or hidden: opening it widens the left column to fit the bar
	 * if needed, and closing it puts the divider back.
	 */
	private void showOptions(boolean shown) {
		filtersButton.setSelected(shown);
		optionsHolder.setVisible(shown);
		showFiltersChanged();
		if (shown) {
			// make room for the bar's preferred width
			Insets column = leftColumn.getInsets();
			// Width the column needs to show the whole bar: e.g. a 500-pixel bar plus the column's
			// 6-pixel right inset and the split's zero inset gives 506.
			int needed = optionsHolder.getPreferredSize().width + column.left + column.right
					+ split.getInsets().left;
			// The old divider is remembered only when it was moved, so closing the bar restores it
			// only then.
			if (split.getDividerLocation() < needed) {
				dividerBeforeOptions = split.getDividerLocation();
				split.setDividerLocation(needed);
			}
		} else if (dividerBeforeOptions >= 0) {
			split.setDividerLocation(dividerBeforeOptions);
			dividerBeforeOptions = -1;
		}
		revalidate();
	}

	/**
	 * The button's changed-filter count - "Filters (3)" - and an arrow for whether the
	 * filter bar is open.
	 */
	private void showFiltersChanged() {
		SearchOptions options = searchOptions.getOptions();
		int changed = options.changedCount();
		filtersButton.setToolTipText(SearchOptionsPanel.filtersToolTip(options));
		// Shows the count only when a filter differs from its default, with an up or down triangle
		// for open or closed.
		filtersButton.setText("Filters" + (changed > 0 ? " (" + changed + ")" : "")
				+ (filtersButton.isSelected() ? " \u25b4" : " \u25be"));
	}

	/*
	 * ---------------- selection ----------------
	 */

	/**
	 * The selected path the keyboard is on: the lead if it's selected, else the first
	 * selected path.
	 */
	private TreePath focusedPath() {
		TreePath lead = tree.getLeadSelectionPath();
		// The lead path may be one just deselected; then the first selected path stands in.
		return null != lead && tree.isPathSelected(lead) ? lead : tree.getSelectionPath();
	}

	private static Object objectOf(TreePath path) {
		return null == path ? null : ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
	}

	/**
	 * The object the keyboard is on: the tree's node's, or the model of the table's row.
	 */
	private Object focusedObject() {
		if (!tableShown) {
			return objectOf(focusedPath());
		}
		int lead = table.getSelectionModel().getLeadSelectionIndex();
		// The lead is -1 before any selection, and may be a row just deselected with a modifier
		// click.
		int row = lead >= 0 && table.isRowSelected(lead) ? lead : table.getSelectedRow();
		return row < 0 ? null : tableModel.getRow(table.convertRowIndexToModel(row)).model();
	}

	/** The objects of every selected node, or the models of every selected row. */
	private List<Object> selectedObjects() {
		List<Object> objects = new ArrayList<>();
		if (tableShown) {
			for (int row : table.getSelectedRows()) {
				objects.add(tableModel.getRow(table.convertRowIndexToModel(row)).model());
			}
			return objects;
		}
		TreePath[] paths = tree.getSelectionPaths();
		if (null != paths) {
			for (TreePath path : paths) {
				objects.add(objectOf(path));
			}
		}
		return objects;
	}

	/**
	 * Shows the focused object in the details panel - with its node, in the tree view -
	 * and updates the comparison bar.
	 */
	private void showSelected() {
		if (tableShown) {
			details.show(focusedObject(), null);
		} else {
			TreePath path = focusedPath();
			DefaultMutableTreeNode node = null == path ? null : (DefaultMutableTreeNode) path.getLastPathComponent();
			details.show(null == node ? null : node.getUserObject(), node);
		}
		showComparison();
	}

	/*
	 * ---------------- opening ----------------
	 */

	private static boolean isOpenable(Object object) {
		return null != ModelExplorerTree.documentOf(object) || object instanceof BioModelsNetModelInfo;
	}

	private void activate(Object object) {
		// Folders and other non-documents do nothing on double-click or Enter.
		if (!isOpenable(object)) {
			return;
		}
		// while picking a model to compare with, activating one finishes the comparison
		if (null != comparing) {
			compareIfPicked(object);
		} else {
			openSelected();
		}
	}

	private void openSelected() {
		Object object = focusedObject();
		if (null == object) {
			return;
		}
		if (object instanceof BioModelsNetModelInfo info) {
			if (info.isSupported()) {
				// An unsupported BioModels Database entry is not imported.
				manager.importModel(info);
			}
			return;
		}
		VCDocumentInfo info = ModelExplorerTree.documentOf(object);
		if (null != info) {
			manager.openModel(info);
		}
	}

	private void showMenu(Object object, Component invoker, int x, int y) {
		VCDocumentInfo info = ModelExplorerTree.documentOf(object);
		if (null != info) {
			manager.createModelMenu(info).show(invoker, x, y);
			return;
		}
		if (object instanceof BioModelsNetModelInfo bioModelsDatabaseModel) {
			JPopupMenu menu = new JPopupMenu();
			JMenuItem importItem = new JMenuItem("Import");
			importItem.setEnabled(bioModelsDatabaseModel.isSupported());
			importItem.addActionListener(e -> manager.importModel(bioModelsDatabaseModel));
			menu.add(importItem);
			menu.show(invoker, x, y);
		}
	}


	/*
	 * ---------------- comparison --------------------
	 */

	/**
	 * Starts picking a model to compare with `model`: marks it in both views, shows it,
	 * and shows the comparison bar until another model is picked and compared, or the
	 * comparison is cancelled.
	 */
	public void startComparison(VCDocumentInfo model) {
		if (null == model) {
			return;
		}
		comparing = model;
		renderer.setComparing(model);
		tableRenderer.setComparing(model);
		// every row is measured again, as the compared rows are drawn wider (bold, "— comparing")
		((DefaultMutableTreeNode) treeModel.getRoot()).preorderEnumeration().asIterator().forEachRemaining(treeModel::nodeChanged);
		table.repaint();
		showModel(model);
		showComparison();
	}

	private void stopComparison() {
		if (null == comparing) {
			return;
		}
		comparing = null;
		renderer.setComparing(null);
		tableRenderer.setComparing(null);
		// every row is measured again, as the compared rows go back to their plain width
		((DefaultMutableTreeNode) treeModel.getRoot()).preorderEnumeration().asIterator().forEachRemaining(treeModel::nodeChanged);
		table.repaint();
		showComparison();
	}

	/** The documents behind the selection, versions counted once each. */
	private List<VCDocumentInfo> selectedDocuments() {
		List<VCDocumentInfo> documents = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		for (Object object : selectedObjects()) {
			VCDocumentInfo document = ModelExplorerTree.documentOf(object);
			if (null != document && seen.add(versionKey(document))) {
				documents.add(document);
			}
		}
		return documents;
	}

	/**
	 * What Compare would compare - the older saved first - or null: while picking, the
	 * model being compared and the focused one; otherwise exactly two selected documents.
	 */
	private VCDocumentInfo[] comparedPair() {
		List<VCDocumentInfo> selected = selectedDocuments();
		VCDocumentInfo first;
		VCDocumentInfo second;
		if (null != comparing) {
			VCDocumentInfo picked = ModelExplorerTree.documentOf(focusedObject());
			if (null == picked) {
				return null;
			}
			first = comparing;
			second = picked;
		} else if (2 == selected.size() && 2 == selectedObjects().size()) {
			first = selected.get(0);
			second = selected.get(1);
		} else {
			return null;
		}
		Date firstSaved = first.getVersion().getDate();
		Date secondSaved = second.getVersion().getDate();
		// Older saved goes first; when either date is missing the order stays as found. If the
		// second was saved on 3 May and the first on 5 May, they are swapped.
		boolean swap = null != firstSaved && null != secondSaved && secondSaved.before(firstSaved);
		return swap ? new VCDocumentInfo[] {second, first} : new VCDocumentInfo[] {first, second};
	}

	/** The bar, as the selection allows: comparable → say so and enable; otherwise → why not. */
	private void showComparison() {
		boolean picking = null != comparing;
		VCDocumentInfo[] pair = comparedPair();
		// Counts selected objects, not documents, so two selected folders still show the bar, with
		// the prompt to select two models.
		boolean twoSelected = !picking && 2 == selectedObjects().size();
		compareBar.setVisible(picking || twoSelected);
		cancelCompareButton.setVisible(picking);
		if (!picking && !twoSelected) {
			return;
		}
		String problem;
		if (null == pair) {
			problem = picking ? "Select the model to compare it with" : "Select two models to compare";
		} else if (picking && sameVersion(pair[0], pair[1])) {
			problem = "Select the model to compare it with";
		} else {
			problem = whyNotComparable(pair);
		}
		compareButton.setEnabled(null == problem);
		compareButton.setToolTipText(null == problem
				? "Shows what changed from the older saved to the newer" : problem);
		StringBuilder message = new StringBuilder("<html>");
		if (picking) {
			// Names are escaped because the label renders HTML.
			message.append("<b>Comparing \u201c").append(escape(comparing.getVersion().getName()))
					.append("\u201d</b> (").append(savedOn(comparing)).append(")<br>");
			if (null == problem) {
				// The pair may have been swapped by date, so the picked model is whichever of the
				// two isn't the one being compared.
				VCDocumentInfo picked = sameVersion(pair[0], comparing) ? pair[1] : pair[0];
				message.append("with \u201c").append(escape(picked.getVersion().getName()))
						.append("\u201d (").append(savedOn(picked)).append("): Compare, or double-click it");
			} else {
				message.append(escape(problem)).append(", then Compare (or double-click it)");
			}
		} else if (null == problem) {
			message.append("<b>Compare \u201c").append(escape(pair[0].getVersion().getName()))
					.append("\u201d</b> (").append(savedOn(pair[0])).append(")<br>")
					.append("<b>with \u201c").append(escape(pair[1].getVersion().getName()))
					.append("\u201d</b> (").append(savedOn(pair[1])).append(")");
		} else {
			message.append(escape(problem));
		}
		compareMessage.setText(message.append("</html>").toString());
		// Not every look and feel defines an accent color.
		Color accent = UIManager.getColor("Component.accentColor");
		if (null == accent) {
			accent = UIManager.getColor("Tree.selectionBackground");
		}
		compareBar.setOpaque(picking);
		compareBar.setBackground(VCellColors.getSoftSelectionBackground());
		compareBar.setBorder(BorderFactory.createCompoundBorder(
				picking ? BorderFactory.createLineBorder(accent, 1, true)
						: BorderFactory.createMatteBorder(1, 0, 0, 0, UIManager.getColor("Separator.foreground")),
				BorderFactory.createEmptyBorder(6, picking ? 10 : 0, 6, picking ? 6 : 0)));
		compareBar.revalidate();
		compareBar.repaint();
	}

	private void compareSelected() {
		VCDocumentInfo[] pair = comparedPair();
		// only a comparable pair is compared, however this was reached
		if (null == pair || null != ModelExplorerTree.whyNotComparable(pair[0], pair[1])) {
			return;
		}
		// Ends the picking state, hiding the bar and the renderers' mark, before the comparison
		// opens.
		stopComparison();
		manager.compare(pair[0], pair[1]);
	}

	/** Double-click (or Enter) on a document while picking compares it. */
	private void compareIfPicked(Object object) {
		if (null == ModelExplorerTree.documentOf(object)) {
			return;
		}
		// Non-document objects, such as BioModels Database entries, never finish a comparison.
		compareSelected();
	}

	private void showCompareMenu(Component invoker, int x, int y) {
		JPopupMenu menu = new JPopupMenu();
		menu.setName("ModelExplorerCompareMenu");
		JMenuItem compare = new JMenuItem("Compare");
		compare.setName("CompareSelectedMenuItem");
		VCDocumentInfo[] pair = comparedPair();
		String problem = null == pair ? "Select two models to compare" : whyNotComparable(pair);
		compare.setEnabled(null == problem);
		compare.setToolTipText(problem);
		compare.addActionListener(e -> compareSelected());
		menu.add(compare);
		menu.show(invoker, x, y);
	}

	/** Why the pair can't be compared, naming the kind to choose: while picking, that of the model being compared. */
	private String whyNotComparable(VCDocumentInfo[] pair) {
		return pair[1] == comparing ? ModelExplorerTree.whyNotComparable(pair[1], pair[0])
				: ModelExplorerTree.whyNotComparable(pair[0], pair[1]);
	}

	private static boolean sameVersion(VCDocumentInfo one, VCDocumentInfo other) {
		return one.getVersion().getVersionKey().equals(other.getVersion().getVersionKey());
	}

	private static String savedOn(VCDocumentInfo info) {
		Date saved = info.getVersion().getDate();
		return null == saved ? "not dated"
				: "saved " + DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
						DateFormat.SHORT).format(saved);
	}

	private static String escape(String text) {
		// The ampersand is replaced first so the entities added after it aren't escaped again;
		// "A<B" becomes "A&lt;B".
		return null == text ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** Selects `vcDocumentInfo`, looking under the selected node first, then in the whole tree. */
	private void selectModel(VCDocumentInfo vcDocumentInfo) {
		TreePath under = tree.getSelectionPath();
		DefaultMutableTreeNode start = null == under ? (DefaultMutableTreeNode) treeModel.getRoot()
				: (DefaultMutableTreeNode) under.getLastPathComponent();
		// If the document shows in more than one place, the copy under the current selection is
		// preferred over one elsewhere.
		TreePath path = ModelExplorerTree.find(start, vcDocumentInfo);
		if (null == path) {
			path = ModelExplorerTree.find((DefaultMutableTreeNode) treeModel.getRoot(), vcDocumentInfo);
		}
		if (null != path) {
			select(path);
		}
		if (tableShown) {
			selectInTable(List.of(vcDocumentInfo));
		}
	}

	private void selectPendingTarget() {
		VCDocumentInfo vcDocumentInfo = pendingTarget;
		if (null == vcDocumentInfo) {
			return;
		}
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeModel.getRoot();
		// An empty root while logged in means the first listing hasn't arrived; the target stays
		// pending and showTree selects it. Logged out, the lookup below finds nothing and the
		// target is dropped unless filters are set.
		if (0 == root.getChildCount() && null != documentManager) {
			return;
		} // not listed yet
		TreePath path = ModelExplorerTree.find(root, vcDocumentInfo);
		boolean filtered = !searchField.getText().isBlank() || 0 < searchOptions.getOptions().changedCount();
		if (null == path && filtered) {
			/*
			 * hidden by the current search text and filters: clear them, which rebuilds
			 * and comes back here
			 */
			searchField.setText("");
			searchOptions.reset();
			rebuild();
			return;
		}
		pendingTarget = null;
		if (null != path) {
			select(path);
		}
		if (tableShown) {
			selectInTable(List.of(vcDocumentInfo));
		}
	}

	private void select(TreePath path) {
		// The parent is expanded first so the row is visible; getPathBounds returns null for a row
		// that isn't.
		tree.expandPath(path.getParentPath());
		tree.setSelectionPath(path);
		Rectangle bounds = tree.getPathBounds(path);
		if (null != bounds) {
			// scroll to the row from its left edge, so its icon shows
			bounds.x = 0;
			tree.scrollRectToVisible(bounds);
		}
		tree.requestFocusInWindow();
	}

	/*
	 * ---------------- selection and expansion, remembered by key ----------------
	 */

	/**
	 * A path named by what its nodes hold, not by the nodes themselves - a rebuild
	 * replaces every node, so the key is what finds the same place again.
	 */
	private String keyOf(TreePath path) {
		if (null == path) {
			return null;
		}
		StringBuilder key = new StringBuilder();
		for (Object node : path.getPath()) {
			// Example key: "/root/folder:PUBLIC/owner:…/model:…", one segment per level.
			key.append('/').append(keyOf(((DefaultMutableTreeNode) node).getUserObject()));
		}
		return key.toString();
	}

	private static String keyOf(Object object) {
		if (object instanceof ModelExplorerTree.Folder folder) {
			return "folder:" + folder.getSection();
		} else if (object instanceof ModelExplorerTree.Owner owner) {
			return "owner:" + owner.name();
		} else if (object instanceof ModelExplorerTree.Publication publication) {
			// A publication without a publication key is named by its title; two untitled or
			// same-titled ones share a key.
			return "publication:" + (null != publication.info().getPublicationKey()
					? publication.info().getPublicationKey()
					: publication.info().getTitle());
		} else if (object instanceof ModelExplorerTree.Model model) {
			// a model is named by its branch ID, or by its latest version's key when it has none
			VCDocumentInfo latest = model.latest();
			// The branch ID is shared by a model's versions, so saving a new version keeps the
			// same key and the selection and expansion survive the rebuild.
			Object branch = null != latest.getVersion().getBranchID() ? latest.getVersion().getBranchID()
					: latest.getVersion().getVersionKey();
			return "model:" + latest.getClass().getSimpleName() + ":" + branch;
		} else if (object instanceof VCDocumentInfo document) {
			return "version:" + versionKey(document);
		} else if (object instanceof BioModelsNetModelInfo entry) {
			return "bmdb:" + entry.getId();
		} else {
			return "root";
		}
	}

	private static String versionKey(VCDocumentInfo info) {
		// Every geometry shares one prefix whatever its class; other documents are prefixed by
		// class so equal key numbers of different kinds don't collide, e.g. "geometry:42".
		String kind = info instanceof GeometryInfo ? "geometry" : info.getClass().getSimpleName();
		return kind + ":" + info.getVersion().getVersionKey();
	}

	private Set<String> expandedKeys() {
		Set<String> keys = new HashSet<>();
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeModel.getRoot();
		Enumeration<TreePath> expanded = tree.getExpandedDescendants(new TreePath(root.getPath()));
		// getExpandedDescendants returns null when the root itself isn't expanded.
		if (null == expanded) {
			return keys;
		}
		while (expanded.hasMoreElements()) {
			keys.add(keyOf(expanded.nextElement()));
		}
		return keys;
	}

	/**
	 * Expands a fresh tree the way the last one looked, going down only while the
	 * folders were open.
	 */
	private void expandKeys(DefaultMutableTreeNode node, Set<String> keys) {
		TreePath path = new TreePath(node.getPath());
		// The root is always expanded; below it the walk goes down only through nodes whose keys
		// were open, and skips leaves.
		if (null != node.getParent() && !keys.contains(keyOf(path))) {
			return;
		}
		tree.expandPath(path);
		for (int i = 0; i < node.getChildCount(); i++) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(i);
			if (!child.isLeaf()) {
				expandKeys(child, keys);
			}
		}
	}

	private TreePath findKey(DefaultMutableTreeNode node, String key) {
		// Preorder, so the first match nearest the top wins; each node's key is rebuilt from its
		// full path.
		Enumeration<TreeNode> nodes = node.preorderEnumeration();
		while (nodes.hasMoreElements()) {
			TreePath path = new TreePath(((DefaultMutableTreeNode) nodes.nextElement()).getPath());
			if (key.equals(keyOf(path))) {
				return path;
			}
		}
		return null;
	}

	JTree getTree() {
		return tree;
	}
}
