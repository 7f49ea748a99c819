package cbit.vcell.desktop;

import cbit.vcell.client.laf.VCellColors;
import cbit.vcell.clientdb.DatabaseEvent;
import cbit.vcell.clientdb.DatabaseListener;
import cbit.vcell.clientdb.DocumentManager;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.IntStream;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.calvotec.util.document.User;
import org.calvotec.util.document.VCDocument.VCDocumentType;
import org.calvotec.util.document.VCDocumentInfo;
import org.calvotec.util.document.Version;

/**
 * A "recent models" listing: the models the logged-in user saved most recently, one per row,
 * newest first, search-filtered (text + filter buttons). Rendering is shared with
 * {@link ModelListRenderer}.
 *
 * <p>"Recent" means the user's <em>last saved state</em>: only the newest saved version of
 * each model is listed, so a model saved ten times appears once.
 * <p>The list shows as many of those as fit — one row-height each, with <em>Show more</em>
 * below when there are more.
 */
public class RecentModelsPanel extends JPanel {

	/** How many rows <em>Show more</em> adds. */
	public static final int SHOW_MORE_COUNT = 5;

	/** Rows to show before there is a size to measure against. */
	private static final int UNSIZED_COUNT = 10;

	private static final String LIST = "list";
	private static final String MESSAGE = "message";

	private final Set<VCDocumentType> documentTypes;

	private final DefaultListModel<VCDocumentInfo> listModel = new DefaultListModel<>();
	private final JList<VCDocumentInfo> list = new JList<>(listModel);
	private final JScrollPane listScroller = new JScrollPane(list,
			ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
	private final JLabel message = new JLabel("", SwingConstants.CENTER);
	private final CardLayout cards = new CardLayout();
	private final JPanel cardPanel = new JPanel(cards);
	private final JButton showMoreButton = new JButton("Show more");

	private final ModelListRenderer renderer = new ModelListRenderer(false);

	/** Every model of the user's, newest first, before any search/shown filtering. */
	private List<VCDocumentInfo> allRecentModels = List.of();
	/** {@link #allRecentModels}, filtered by the current search and filter selection. */
	private List<VCDocumentInfo> recentModels = List.of();
	private String searchText = "";
	private SearchOptions searchOptions = SearchOptions.defaults();
	/** Rows <em>Show more</em> has asked for; 0 until first clicked. */
	private int revealedByShowMore = 0;
	
	private final DatabaseListener databaseListener = new DatabaseListener() {
		@Override
		public void databaseDelete(DatabaseEvent event) {
			refreshLater();
		}
		@Override
		public void databaseInsert(DatabaseEvent event) {
			refreshLater();
		}
		@Override
		public void databaseRefresh(DatabaseEvent event) {
			refreshLater();
		}
		@Override
		public void databaseUpdate(DatabaseEvent event) {
			refreshLater();
		}
	};
	
	private DocumentManager documentManager = null;
	private Consumer<VCDocumentInfo> opener = info -> {};
	private Function<VCDocumentInfo, JPopupMenu> menuMaker = null;

	/**
	 * @param documentTypes what to list; none = biomodels and mathmodels
	 */
	public RecentModelsPanel(VCDocumentType... documentTypes) {
		// The length check keeps EnumSet.copyOf from receiving an empty list, which it cannot
		// type. Duplicate types collapse into one.
		this.documentTypes = 0 == documentTypes.length
				? EnumSet.of(VCDocumentType.BIOMODEL_DOC, VCDocumentType.MATHMODEL_DOC)
				: EnumSet.copyOf(Arrays.asList(documentTypes));
		setName("RecentModelsPanel");
		setLayout(new BorderLayout(0, 4));

		list.setName("RecentModelsList");
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setCellRenderer(renderer);
		ModelListRenderer.openOnDoubleClickOrEnter(list, this::openSelected);
		// The supplier reads menuMaker at click time, so a menu maker set after construction still
		// takes effect.
		ModelListRenderer.showMenuOnRightClick(list, () -> menuMaker);

		message.setForeground(VCellColors.getDimForeground());
		cardPanel.add(listScroller, LIST);
		cardPanel.add(message, MESSAGE);
		showMoreButton.setName("RecentModelsShowMoreButton");
		showMoreButton.addActionListener(e -> showMore());
		add(cardPanel, BorderLayout.CENTER);
		add(showMoreButton, BorderLayout.SOUTH);

		// The number of rows that fit depends on the panel's size and the row height:
		// re-count on resize and on a font change.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				showModels();
			}
		});
		// Queued rather than run inside the property-change notification, so the row count is
		// taken once the list has the new font.
		list.addPropertyChangeListener("font", e -> SwingUtilities.invokeLater(this::showModels));

		// No document manager is set yet, so this first refresh shows the log-in message.
		refresh();
	}

	/**
	 * @param documentManager where the models come from; a listener re-reads the list when
	 * the database changes, so e.g. a just-saved model shows up in this panel.
	 */
	public void setDocumentManager(DocumentManager documentManager) {
		// The old manager loses the listener, so its database events no longer refresh this panel.
		// A null manager is allowed and simply yields the log-in message.
		if(null != this.documentManager) {
			this.documentManager.removeDatabaseListener(databaseListener);
		}
		this.documentManager = documentManager;
		if(null != this.documentManager) {
			this.documentManager.addDatabaseListener(databaseListener);
		}
		revealedByShowMore = 0;
		refresh();
	}

	/** Non-null; what double-click / Enter does with the selection. Default: nothing. */
	public void setOpener(Consumer<VCDocumentInfo> opener) {
		this.opener = Objects.requireNonNull(opener);
	}

	/** Makes the context menu for the selected model. */
	public void setMenuMaker(Function<VCDocumentInfo, JPopupMenu> menuMaker) {
		this.menuMaker = menuMaker;
	}

	/** Something new to react to the selection inside this panel (e.g. enabling a button). */
	public void addSelectionListener(Runnable listener) {
		// runs as ListSelectionListener.valueChanged: same thread as the list's other listeners
		list.addListSelectionListener(e -> listener.run());
	}

	/** The selected model, if any. */
	public VCDocumentInfo getSelectedModel() {
		return list.getSelectedValue();
	}

	/** Re-read {@link #documentManager} and show its models per the current search and filters. */
	public void refresh() {
		User user = (null == documentManager ? null : documentManager.getUser());
		allRecentModels = (null == user ? List.of() : getRecentModels(user));
		// The current time is passed to ModelSearch as the reference moment for this search.
		recentModels = ModelSearch.search(allRecentModels, searchText, searchOptions, new Date());

		// Checked in this order so the message names the first reason the list is empty: not
		// logged in, nothing saved, or nothing matching.
		if(null == user) {
			showMessage("Log in to see the models you saved recently");
		}else if(allRecentModels.isEmpty()) {
			showMessage("No saved models yet");
		}else if(recentModels.isEmpty()) {
			showMessage(searchText.isBlank()
					? "No recent models match the filters"
					: "No recent models match “" + searchText.strip() + "”");
		}else {
			cards.show(cardPanel, LIST);
		}
		// Runs even while a message is shown, so the shown rows and the Show more button follow
		// the now-empty or changed matches.
		showModels();
	}

	/** True iff there are saved models, ignoring the current search and filters. */
	public boolean hasModels() {
		return !allRecentModels.isEmpty();
	}

	/** Shows only the models matching this query; empty shows all. */
	public void setSearchText(String searchText) {
		setSearch(searchText, searchOptions);
	}

	/**
	 * Shows only the models matching this query and these filters.
	 */
	public void setSearch(String searchText, SearchOptions options) {
		String text = (null == searchText ? "" : searchText);
		// Whitespace around the query is ignored for this comparison, so padding-only edits
		// neither reset Show more nor re-query.
		if(text.strip().equals(this.searchText.strip()) && options.equals(searchOptions)) {
			return;
		}
		this.searchText = text;
		this.searchOptions = options;
		renderer.setSearch(text, options.getFields());
		revealedByShowMore = 0; // a new search starts from the top again
		refresh();
	}

	/** Shows {@link #SHOW_MORE_COUNT} more rows, scrolled into view past the ones before. */
	public void showMore() {
		int firstNew = listModel.getSize();
		// Counted from the rows shown now, not from the previous request, so each click adds five
		// to what the user sees.
		revealedByShowMore = firstNew + SHOW_MORE_COUNT;
		showModels();
		if(firstNew < listModel.getSize()) {
			// Scrolling to the last new row first and then to the first new row keeps the first
			// new row in view when not all five fit.
			list.ensureIndexIsVisible(Math.min(listModel.getSize() - 1, firstNew + SHOW_MORE_COUNT - 1));
			list.ensureIndexIsVisible(firstNew);
		}
	}

	/** How many rows are currently shown. */
	int getShownCount() {
		return listModel.getSize();
	}

	/** Whether <em>Show more</em> is currently offered. */
	boolean isShowMoreOffered() {
		return showMoreButton.isVisible();
	}

	/** The shown message, if the panel is showing one instead of the list. */
	String getMessageShown() {
		// CardLayout hides the card that isn't shown, so the label's visibility tells which card
		// is up.
		return (message.isVisible() ? message.getText() : null);
	}

	/** The rendered list, so a test can check the rows. */
	JList<VCDocumentInfo> getList() {
		return list;
	}

	void showModels() {
		// Example: 30 matches, 8 fit, Show more not clicked gives min(30, max(8, 0)) = 8 rows.
		// After one click, revealedByShowMore is 8 + 5 = 13, so 13 rows show.
		int count = Math.min(recentModels.size(), Math.max(countThatFit(), revealedByShowMore));
		// rebuild only on change: a resize that doesn't change the count shouldn't scroll the list;
		// records are compared as objects, since a changed record (permissions, archived, published) keeps its key
		if(count != listModel.getSize() || IntStream.range(0, count).anyMatch(i -> recentModels.get(i) != listModel.get(i))) {
			VCDocumentInfo selected = list.getSelectedValue();
			listModel.clear();
			for(VCDocumentInfo info : recentModels.subList(0, count)) {
				listModel.addElement(info);
			}
			if(null != selected) {
				// false keeps the list from scrolling. If the selected model is no longer among
				// the shown rows, nothing stays selected, because clear() dropped the selection.
				list.setSelectedValue(selected, false); // keep the selection across re-counting
			}
		}
		boolean more = (count < recentModels.size());
		if(more != showMoreButton.isVisible()) { // a button toggling resizes the panel; minimizing needless revalidations
			showMoreButton.setVisible(more);
			revalidate();
		}
	}

	/** The most rows whose cells all fit the height; UNSIZED_COUNT when it can't be measured. */
	private int countThatFit() {
		if(recentModels.isEmpty()) {
			return 0;
		}
		// Row height is measured from the first model's rendered cell. Fixing it makes every row
		// that height, so the arithmetic below holds.
		int cellHeight = renderer.getListCellRendererComponent(list, recentModels.get(0), 0, false, false)
				.getPreferredSize().height;
		list.setFixedCellHeight(cellHeight); // uniform rows
		Insets insets = getInsets();
		Insets scrollerInsets = listScroller.getInsets();
		int height = getHeight() - insets.top - insets.bottom - scrollerInsets.top - scrollerInsets.bottom;
		// Before the initial layout there is no height to measure against.
		if(0 >= getHeight() || 0 >= cellHeight) {
			return UNSIZED_COUNT;
		}
		// When every model fits, no Show more button will appear, so its height is not subtracted.
		if(recentModels.size() * cellHeight <= height) {
			return recentModels.size();
		}
		// the <em>Show more</em> button comes off the list's space, plus the gap to it
		int buttonHeight = showMoreButton.getPreferredSize().height + ((BorderLayout) getLayout()).getVgap();
		// At least one row always shows, even when the panel is shorter than a row plus the
		// button. Example: height 300, cell 40, button 26 plus a 4-pixel gap gives (300 - 30) / 40
		// = 6 rows.
		return Math.max(1, (height - buttonHeight) / cellHeight);
	}

	/** Every saved model of {@link #documentTypes} owned by {@code user}, newest first, one per model. */
	private List<VCDocumentInfo> getRecentModels(User user) {
		List<VCDocumentInfo> infos = new ArrayList<>();
		if(documentTypes.contains(VCDocumentType.BIOMODEL_DOC)) {
			infos.addAll(Arrays.asList(documentManager.getBioModelInfos()));
		}
		if(documentTypes.contains(VCDocumentType.MATHMODEL_DOC)) {
			infos.addAll(Arrays.asList(documentManager.getMathModelInfos()));
		}
		if(documentTypes.contains(VCDocumentType.GEOMETRY_DOC)) {
			infos.addAll(Arrays.asList(documentManager.getGeometryInfos()));
		}
		// one (the newest) save per model, keyed by type and branch ID (or the version key without one)
		Map<String, VCDocumentInfo> latestPerModel = new HashMap<>();
		for(VCDocumentInfo info : infos) {
			Version version = info.getVersion();
			// Saves without a date cannot be ordered, and other users' models don't belong in this
			// list, so both are skipped.
			if(null == version || null == version.getDate() || !(user.compareEqual(version.getOwner()))) {
				continue;
			}
			// The document type prefix keeps equal IDs of different document types from merging
			// into one entry.
			String model = ModelListRenderer.getDocumentType(info) + ":"
					+ (null == version.getBranchID() ? version.getVersionKey() : version.getBranchID());
			// On equal dates the save met later in infos wins, because after() is strict.
			latestPerModel.merge(model, info, // newer save wins
					(first, second) -> (first.getVersion().getDate().after(second.getVersion().getDate()) ? first : second));
		}
		// The newest save of each model comes first.
		return latestPerModel.values().stream()
				.sorted(Comparator.<VCDocumentInfo, Date>comparing(info -> info.getVersion().getDate()).reversed())
				.toList();
	}

	private void showMessage(String message) {
		this.message.setText(message);
		cards.show(cardPanel, MESSAGE);
	}

	private void openSelected() {
		VCDocumentInfo selected = list.getSelectedValue();
		if(null != selected) {
			opener.accept(selected);
		}
	}

	/** Database events may arrive off the EDT, so the refresh is queued onto it. */
	private void refreshLater() {
		SwingUtilities.invokeLater(this::refresh);
	}
}
