package cbit.vcell.desktop;

import cbit.vcell.client.laf.VCellColors;
import cbit.vcell.clientdb.DatabaseEvent;
import cbit.vcell.clientdb.DatabaseListener;
import cbit.vcell.clientdb.DocumentManager;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.FontMetrics;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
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
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.calvotec.util.document.GroupAccess;
import org.calvotec.util.document.PublicationInfo;
import org.calvotec.util.document.User;
import org.calvotec.util.document.VCDocument;
import org.calvotec.util.document.VCDocumentInfo;
import org.calvotec.util.document.Version;
import org.calvotec.util.document.VersionFlag;

/**
 * Tabs listing the database's models — Personal, Published, Curated, Uncurated and
 * Tutorials — each filtered by the current search and refreshed on database changes.
 */
@SuppressWarnings("serial")
public class DatabaseModelsPanel extends JPanel {

	/** The model lists, with their titles and empty-state messages. */
	enum ModelList {
		/**
		 * Declaration order is the order lists are filtered and refreshed in; the tab order is
		 * TABS.
		 */
		PUBLISHED("Published", "No published models"),
		CURATED("Curated", "No curated models"),
		UNCURATED("Uncurated", "No uncurated models"),
		MINE("Personal", "You have no saved models, and none are shared with you"),
		TUTORIAL("Tutorials", "No tutorial models");

		final String title;
		final String emptyMessage;

		ModelList(String title, String emptyMessage) {
			this.title = title;
			this.emptyMessage = emptyMessage;
		}
	}

	/** The order the tabs are shown in. */
	private static final List<ModelList> TABS = List.of(
			ModelList.MINE, ModelList.PUBLISHED, ModelList.CURATED, ModelList.UNCURATED, ModelList.TUTORIAL);

	/** The accounts whose models are tutorials. */
	private static final Set<String> TUTORIAL_OWNERS = Set.of("tutorial", "tutorial60", "tutorial61");

	private final Map<ModelList, ModelListView> views = new EnumMap<>(ModelList.class);
	private final JTabbedPane tabs = new JTabbedPane();
	private Consumer<String> tutorialsTitle = null;
	private final DatabaseListener databaseListener = new DatabaseListener() {
		public void databaseDelete(DatabaseEvent event) { refreshLater(); }
		public void databaseInsert(DatabaseEvent event) { refreshLater(); }
		public void databaseRefresh(DatabaseEvent event) { refreshLater(); }
		public void databaseUpdate(DatabaseEvent event) { refreshLater(); }
	};

	private DocumentManager documentManager = null;
	private Consumer<VCDocumentInfo> opener = model -> {};
	private Function<VCDocumentInfo, JPopupMenu> menuMaker = null;
	private Map<ModelList, List<VCDocumentInfo>> allModels = new EnumMap<>(ModelList.class);
	private String searchText = "";
	private SearchOptions searchOptions = SearchOptions.defaults();
	private boolean counted = false;
	private final Set<VCDocument.VCDocumentType> documentTypes;

	/** The width a tab takes beyond its own title. */
	private static final int TAB_PADDING = 18;

	/** Lists biomodels and mathmodels. */
	public DatabaseModelsPanel() {
		this(VCDocument.VCDocumentType.BIOMODEL_DOC, VCDocument.VCDocumentType.MATHMODEL_DOC);
	}

	/** Lists the models of the given {@linkplain VCDocument.VCDocumentType document types}. */
	public DatabaseModelsPanel(VCDocument.VCDocumentType... documentTypes) {
		super(new BorderLayout());
		// EnumSet.copyOf throws IllegalArgumentException on an empty collection, so at least one
		// document type must be given.
		this.documentTypes = EnumSet.copyOf(Arrays.asList(documentTypes));
		setName("DatabaseModelsPanel");

		// Every list gets a view, including ones not shown as tabs, so views.get never returns
		// null.
		for (ModelList list : ModelList.values()) {
			views.put(list, new ModelListView(list));
		}

		tabs.setName("DatabaseModelsTabs");
		for (ModelList list : TABS) {
			tabs.addTab(list.title, views.get(list));
		}

		add(tabs, BorderLayout.CENTER);
	}

	/**
	 * Removes the Tutorials list from the tabs and returns it to be placed elsewhere; the
	 * given consumer receives its title, with the model count, now and whenever the counts
	 * are shown again.
	 */
	public JComponent detachTutorials(Consumer<String> titled) {
		ModelListView view = views.get(ModelList.TUTORIAL);
		// After an earlier detach the index is -1 and the tabs are left alone.
		int at = tabs.indexOfComponent(view);
		if (at >= 0) {
			tabs.removeTabAt(at);
		}
		tutorialsTitle = Objects.requireNonNull(titled);
		// The consumer gets the title at once, with a count only if counts are currently shown.
		showCounts(counted);
		return view;
	}

	/** The database whose models the panel lists. */
	public void setDocumentManager(DocumentManager documentManager) {
		// Drop the listener from the old manager first, so its events no longer trigger refreshes.
		if (null != this.documentManager) {
			this.documentManager.removeDatabaseListener(databaseListener);
		}

		this.documentManager = documentManager;

		if (null != this.documentManager) {
			this.documentManager.addDatabaseListener(databaseListener);
		}
		// Refreshes even for a null manager, which empties every list.
		refresh();
	}

	/** Called when a listed model is opened, whatever double-click or ENTER did it. */
	public void setOpener(Consumer<VCDocumentInfo> opener) {
		this.opener = Objects.requireNonNull(opener);
	}

	/** Sets what makes the popup menu shown for a model. */
	public void setMenuMaker(Function<VCDocumentInfo, JPopupMenu> menuMaker) {
		this.menuMaker = menuMaker;
	}

	/** The model selected on the active list, or {@code null} while nothing is. */
	public VCDocumentInfo getSelectedModel() {
		Component selected = tabs.getSelectedComponent();
		if (selected instanceof ModelListView view) {
			return view.list.getSelectedValue();
		} else {
			return null;
		}
	}

	/** Calls the listener whenever a list's selection or the chosen tab changes. */
	public void addSelectionListener(Runnable listener) {
		for (ModelListView view : views.values()) {
			// Each call adds new wrappers and none are ever removed, so adding one listener twice
			// makes it run twice.
			view.list.addListSelectionListener(event -> listener.run());
		}
		tabs.addChangeListener(event -> listener.run());
	}

	/** Re-reads the database and the lists of models the user can see. */
	public void refresh() {
		// With no manager or no user, nothing is read, every list is empty and titles carry no
		// counts.
		User user = null == documentManager ? null : documentManager.getUser();

		List<VCDocumentInfo> accessible = new ArrayList<>();
		if (null != user) {
			if (documentTypes.contains(VCDocument.VCDocumentType.BIOMODEL_DOC)) {
				accessible.addAll(Arrays.asList(documentManager.getBioModelInfos()));
			}
			if (documentTypes.contains(VCDocument.VCDocumentType.MATHMODEL_DOC)) {
				accessible.addAll(Arrays.asList(documentManager.getMathModelInfos()));
			}
			if (documentTypes.contains(VCDocument.VCDocumentType.GEOMETRY_DOC)) {
				accessible.addAll(Arrays.asList(documentManager.getGeometryInfos()));
			}
		}

		allModels = null == user ? new EnumMap<>(ModelList.class) : sortIntoLists(accessible, user);
		counted = null != user;

		// Personal is hidden only for a guest; with no user at all it stays shown.
		showPersonalTab(null == user || !User.isGuest(user.getName()));
		showSearched();
	}

	/** Filters every list by the given words, keeping the current search conditions. */
	public void setSearchText(String text) {
		setSearch(text, searchOptions);
	}

	/** Filters every list by the given words and search conditions. */
	public void setSearch(String text, SearchOptions options) {
		String body = null == text ? "" : text;
		// A change in leading or trailing whitespace alone does not re-filter, and the stored text
		// keeps its old spacing.
		if (body.strip().equals(searchText.strip()) && options.equals(searchOptions)) {
			return;
		}
		searchText = body;
		searchOptions = options;
		showSearched();
	}

	private void showSearched() {
		// Search text takes precedence over filters for the empty message; with neither, each list
		// shows its own empty message.
		boolean filtering = 0 < searchOptions.changedCount();
		String noMatches = !searchText.isBlank()
				? "No models match “" + searchText.strip() + "”"
				: filtering
						? "No models match the filters"
						: null;

		// One instant for every list, so date conditions agree across tabs.
		Date now = new Date();
		for (ModelList list : ModelList.values()) {
			List<VCDocumentInfo> models = allModels.getOrDefault(list, List.of());
			List<VCDocumentInfo> shown = ModelSearch.search(models, searchText, searchOptions, now);
			views.get(list).renderer.setSearch(searchText, searchOptions.getFields());
			views.get(list).setModels(shown, null != noMatches ? noMatches : list.emptyMessage);
		}
		showCounts(counted);
	}

	/** Shows or hides the Personal tab. */
	private void showPersonalTab(boolean shown) {
		ModelListView personal = views.get(ModelList.MINE);
		int at = tabs.indexOfComponent(personal);
		if (shown && at < 0) {
			// Index 0, because Personal comes first in TABS.
			tabs.insertTab(ModelList.MINE.title, null, personal, null, 0);
		}
		if (!shown && at >= 0) {
			tabs.removeTabAt(at);
		}
	}

	/**
	 * Titles each tab, or the detached Tutorials list, with the number of models it shows
	 * when {@code counted} is set.
	 */
	private void showCounts(boolean counted) {
		for (ModelList list : TABS) {
			// Counts are of the models shown after filtering, not of all the list holds.
			String title = withCount(list.title, views.get(list).getModels().size(), counted);
			int at = tabs.indexOfComponent(views.get(list));
			if (at >= 0) {
				tabs.setTitleAt(at, title);
			} else if (ModelList.TUTORIAL == list && null != tutorialsTitle) {
				tutorialsTitle.accept(title);
			}
		}
	}

	private static String withCount(String title, int count, boolean counted) {
		// With 1234 models, "Published" becomes "Published (1,234)" in a locale that groups by
		// commas.
		return counted ? title + " (" + NumberFormat.getIntegerInstance().format(count) + ")" : title;
	}

	/** The width of the tab row, allowing each tab's count at least three digits. */
	public int getTabRowWidth() {
		FontMetrics metrics = tabs.getFontMetrics(tabs.getFont());
		int width = 0;
		for (ModelList list : TABS) {
			if (ModelList.TUTORIAL == list && null != tutorialsTitle) {
				continue;
			}
			// Counts below 999 are measured as 999, so the width does not shift as counts grow: 42
			// models measure as "Personal (999)".
			int count = Math.max(999, allModels.getOrDefault(list, List.of()).size());
			width += metrics.stringWidth(withCount(list.title, count, true)) + TAB_PADDING;
		}
		return width;
	}

	/** The titles of the shown tabs, in order. */
	List<String> getTabTitles() {
		List<String> titles = new ArrayList<>();
		for (int index = 0; index < tabs.getTabCount(); ++index) {
			titles.add(tabs.getTitleAt(index));
		}
		return titles;
	}

	/**
	 * Versions on one branch share a key, the document type, a colon and the branch ID; without a
	 * branch ID the version key is used. The version must be non-null.
	 */
	private static String modelKey(VCDocumentInfo model) {
		Version version = model.getVersion();
		return ModelListRenderer.getDocumentType(model) + ":"
				+ String.valueOf(null == version.getBranchID() ? version.getVersionKey() : version.getBranchID());
	}

	/** The models a tab shows. */
	List<VCDocumentInfo> getShown(ModelList list) {
		return views.get(list).getModels();
	}

	/**
	 * Files accessible models into the lists they belong on, keeping the newest version of
	 * each model, sorted by name and then by document type.
	 */
	static Map<ModelList, List<VCDocumentInfo>> sortIntoLists(Collection<VCDocumentInfo> accessible, User user) {
		Map<ModelList, Map<String, VCDocumentInfo>> latest = new EnumMap<>(ModelList.class);

		for (VCDocumentInfo info : accessible) {
			Version version = info.getVersion();
			// Models missing a version, date or owner are dropped, since merging by date and
			// listsFor both read them.
			if (null == version || null == version.getDate() || null == version.getOwner()) {
				continue;
			}
			String model = modelKey(info);
			for (ModelList list : listsFor(info, user)) {
				// Per list, the later-dated info for a key is kept; on equal dates the one met
				// last wins.
				latest.computeIfAbsent(list, l -> new HashMap<>()).merge(model, info,
						(a, b) -> a.getVersion().getDate().after(b.getVersion().getDate()) ? a : b);
			}
		}

		// Names compare case-insensitively, a model with no name last; ties break on document type,
		// and a model with the same name and type keeps HashMap order.
		Comparator<VCDocumentInfo> byName = Comparator.comparing(
				(VCDocumentInfo info) -> info.getVersion().getName(), Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER))
				.thenComparing(info -> ModelListRenderer.getDocumentType(info).ordinal());

		Map<ModelList, List<VCDocumentInfo>> lists = new EnumMap<>(ModelList.class);
		latest.forEach((list, models) -> lists.put(list,
				models.values().stream().sorted(byName).toList()));
		return lists;
	}

	/** The lists a model belongs on, for the given user. */
	static Set<ModelList> listsFor(VCDocumentInfo info, User user) {
		// Expects a version with a non-null owner, as sortIntoLists ensures.
		Version version = info.getVersion();
		String owner = version.getOwner().getName();
		boolean mine = user.compareEqual(version.getOwner());

		// A missing group access counts as private.
		BigDecimal access = null == version.getGroupAccess() ? GroupAccess.GROUPACCESS_NONE : version.getGroupAccess().getGroupid();
		boolean global = GroupAccess.GROUPACCESS_ALL.equals(access);
		// Shared means any group access other than everyone or nobody.
		boolean shared = !global && !GroupAccess.GROUPACCESS_NONE.equals(access);

		PublicationInfo[] publications = info.getPublicationInfos();
		boolean curated = null != publications && publications.length > 0;

		Set<ModelList> lists = EnumSet.noneOf(ModelList.class);
		if (mine) {
			lists.add(ModelList.MINE);
		}
		if (curated && !TUTORIAL_OWNERS.contains(owner)) {
			// A model with publications goes on Published when flagged Published, otherwise on
			// Curated, never both; a tutorial goes on neither.
			lists.add(null != version.getFlag()
					&& version.getFlag().compareEqual(VersionFlag.Published)
					? ModelList.PUBLISHED : ModelList.CURATED);
		}
		if (TUTORIAL_OWNERS.contains(owner)) {
			// Tutorials go on the Tutorials list and on no public list.
			lists.add(ModelList.TUTORIAL);
			return lists;
		}
		if ("ModelBrick".equals(owner)) {
			// Public bricks count as curated; shared ones go on Personal.
			if (global) {
				lists.add(ModelList.CURATED);
			}
			if (shared) {
				lists.add(ModelList.MINE);
			}
			return lists;
		}
		// Public models with no publication are the uncurated ones.
		if (global && !curated) {
			lists.add(ModelList.UNCURATED);
		}
		if (shared) {
			// Models shared with the user are listed with the user's own.
			lists.add(ModelList.MINE);
		}
		return lists;
	}

	/** Whether a personal model is a shared one rather than this user's own. */
	private boolean isSharedWithUser(VCDocumentInfo info) {
		// False without a user or an owner, so such models are shown as the user's own.
		User user = null == documentManager ? null : documentManager.getUser();
		return null != user && null != info.getVersion().getOwner()
				&& !user.compareEqual(info.getVersion().getOwner());
	}

	/** Opens the list's selected model, as a double-click or ENTER out of the list would. */
	private void openSelected(JList<VCDocumentInfo> list) {
		VCDocumentInfo selected = list.getSelectedValue();
		if (null != selected) {
			opener.accept(selected);
		}
	}

	private void refreshLater() {
		// Refreshes on the Swing event thread, later, whatever thread the database event came on.
		SwingUtilities.invokeLater(this::refresh);
	}

	/** One of the tabs: a scrollable body of models, or the list's message when it has none. */
	private final class ModelListView extends JPanel {

		private static final String LIST = "list";
		private static final String MESSAGE = "message";

		private final DefaultListModel<VCDocumentInfo> listModel = new DefaultListModel<>();
		private final JList<VCDocumentInfo> list = new JList<>(listModel) {
			/** Keeps the list as wide as the viewport, so rows wrap rather than scroll sideways. */
			@Override
			public boolean getScrollableTracksViewportWidth() {
				return true;
			}
		};
		private final ModelListRenderer renderer;
		private final JLabel message;
		private final CardLayout cards = new CardLayout();

		ModelListView(ModelList list) {
			// Two cards: the scrolling list, and the message shown in its place when the list is
			// empty.
			setLayout(cards);
			setName(list.name() + "ModelsView");

			// Only the Personal list gets the shared-with-user test for its rows.
			this.renderer = ModelList.MINE == list
					? new ModelListRenderer(false, DatabaseModelsPanel.this::isSharedWithUser)
					: new ModelListRenderer(true);
			message = new JLabel(list.emptyMessage, SwingConstants.CENTER);
			message.setForeground(VCellColors.getDimForeground());

			this.list.setName(list.name() + "ModelsList");
			this.list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			this.list.setCellRenderer(renderer);
			ModelListRenderer.openOnDoubleClickOrEnter(this.list, () -> openSelected(this.list));
			// Passed as a supplier, so a menu maker set after construction, or still null, is read
			// at click time.
			ModelListRenderer.showMenuOnRightClick(this.list, () -> menuMaker);
			// Row heights follow the list's font.
			this.list.addPropertyChangeListener("font", event -> SwingUtilities.invokeLater(this::fixCellHeight));

			// The vertical bar is always shown, so the rows' width, and their wrapping, stay steady.
			JScrollPane scroller = new JScrollPane(this.list,
					ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
					ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			add(scroller, LIST);
			add(message, MESSAGE);
		}

		/** Replaces the shown models, keeping whichever was chosen when it is still there. */
		void setModels(List<VCDocumentInfo> models, String empty) {
			// The message and card are updated even when the models are unchanged, so a new search
			// message still shows.
			message.setText(empty);
			cards.show(this, models.isEmpty() ? MESSAGE : LIST);
			// Unchanged records skip the rebuild, keeping selection and scroll position. Records are
			// compared as objects, since a changed record (permissions, archived, published) keeps its key.
			if (models.size() == listModel.size()
					&& IntStream.range(0, models.size()).allMatch(i -> models.get(i) == listModel.get(i))) {
				return;
			}

			VCDocumentInfo selected = list.getSelectedValue();
			listModel.clear();
			listModel.addAll(models);
			if (null != selected) {
				// Reselects without scrolling; a model no longer listed leaves nothing selected.
				list.setSelectedValue(selected, false);
			}
			// Fixed heights spare the list measuring each row; all rows are assumed as tall as the
			// first.
			fixCellHeight();
		}

		List<VCDocumentInfo> getModels() {
			return Collections.list(listModel.elements());
		}

		private void fixCellHeight() {
			// An empty list keeps its previous row height.
			if (listModel.isEmpty()) {
				return;
			}
			Component firstCell = renderer.getListCellRendererComponent(list, listModel.get(0), 0, false, false);
			list.setFixedCellHeight(firstCell.getPreferredSize().height);
		}
	}
}
