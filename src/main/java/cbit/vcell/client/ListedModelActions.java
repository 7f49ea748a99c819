package cbit.vcell.client;

import cbit.vcell.clientdb.DocumentManager;
import cbit.vcell.geometry.GeometryInfo;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.calvotec.util.document.BioModelInfo;
import org.calvotec.util.document.MathModelInfo;
import org.calvotec.util.document.User;
import org.calvotec.util.document.VCDocumentInfo;
import org.calvotec.util.document.Version;
import org.calvotec.util.document.VersionFlag;

/**
 * Shared operations on one listed model, offered as a right-click context menu. The export, compare,
 * models-using-geometry and permissions actions reuse {@link DatabaseWindowManager}'s operations by operating on
 * the listed document; archive/publish/delete go through the {@link RequestManager}, while copy-name /
 * copy-id-number use the model's {@link Version}.
 */
public class ListedModelActions {
	/**
	 * Adapter that backs a {@link DatabaseWindowManager} with the single listed model, so its per-document
	 * actions operate on the right document regardless of the host panel's selection. The dialogs spawned from
	 * these actions resolve their component/manager ID from this adapter (delegating to the owning window), so they
	 * anchor to the host window.
	 */
	private static final class ListedModelManager extends DatabaseWindowManager {
		/**
		 * Component and manager ID are forwarded to this owner, so spawned dialogs anchor to the
		 * host window.
		 */
		private final TopLevelWindowManager owner;
		/**
		 * Rebound by withListedModel before every action; it keeps the last model until the next
		 * action replaces it.
		 */
		private VCDocumentInfo listedModel = null;

		ListedModelManager(RequestManager requestManager, TopLevelWindowManager owner) {
			super(null, requestManager);
			this.owner = owner;
		}
		@Override
		public VCDocumentInfo getPanelSelection() {
			return listedModel;
		}
		@Override
		public Component getComponent() {
			return owner.getComponent();
		}
		@Override
		public String getManagerID() {
			return owner.getManagerID();
		}
	}
	private final TopLevelWindowManager owner;
	/** Compares the listed model against a user-chosen one; null falls back to DatabaseWindowManager's own picker. */
	private final Consumer<VCDocumentInfo> compareAnotherModel;
	/**
	 * One adapter is shared by every menu this instance builds.
	 */
	private ListedModelManager manager = null;	// built lazily on first menu use
	public ListedModelActions(TopLevelWindowManager owner) {
		this(owner, null);
	}

	public ListedModelActions(TopLevelWindowManager owner, Consumer<VCDocumentInfo> compareAnotherModel) {
		this.owner = owner;
		this.compareAnotherModel = compareAnotherModel;
	}

	/** Right-click context menu for one listed model. Open is owner-defined. */
	public JPopupMenu createMenu(VCDocumentInfo listed, Runnable openAction) {
		return createMenu(listed, openAction, null);
	}

	/**
	 * Right-click context menu for one listed model. Open is owner-defined; the optional explore action adds a
	 * "Show in Model Explorer" item. BioModels and MathModels get the Compare With submenu; geometries get
	 * models-using-geometry instead.
	 */
	public JPopupMenu createMenu(VCDocumentInfo listed, Runnable openAction, Runnable exploreAction) {
		JPopupMenu menu = new JPopupMenu();
		menu.setName("ListedModelMenu");
		Version version = listed.getVersion();
		// Ownership gates Permissions, Archive, Publish and Delete. If not signed in, all four are
		// disabled.
		boolean mine = isOwnedByUser(version);
		boolean published = version.getFlag().compareEqual(VersionFlag.Published);
		boolean archived = version.getFlag().compareEqual(VersionFlag.Archived);
		String typeName = documentTypeName(listed);

		menu.add(item("Open", openAction));
		if (null != exploreAction) {
			menu.add(item("Show in Model Explorer", exploreAction));
		}
		// Binds the listed model when clicked, not when the menu is built, because the adapter is
		// shared across menus.
		menu.add(item("Export / Save to File...", () -> withListedModel(listed).exportDocument()));
		if (listed instanceof GeometryInfo) {
			menu.add(item("Models Using Geometry", () -> withListedModel(listed).findModelsUsingSelectedGeometry()));
		} else {
			menu.add(createCompareMenu(listed));
		}
		menu.addSeparator();
		// The name and ID come from the version captured when the menu was built.
		menu.add(item("Copy Name", () -> copyToClipboard(version.getName())));
		menu.add(item("Copy " + typeName + " ID Number", () -> copyToClipboard(idNumber(listed))));
		menu.addSeparator();
		String notYours = "Only for your own " + typeName + "s";
		JMenuItem permissions = item("Permissions...",
				() -> manager().accessPermissions(owner.getComponent(), listed, false));
		// Tooltips explain why an item is disabled: not the user's model, or the model's published
		// or archived state.
		enable(permissions, mine && !published, mine ? "Not for a published " + typeName : notYours);
		menu.add(permissions);

		// curate type 0 archives the document
		JMenuItem archive = item("Archive", () -> owner.getRequestManager().curateDocument(listed,
								0, owner));
		// For the user's own model this is disabled once archived or published, and the tooltip
		// names which.
		enable(archive, mine && !archived && !published,
				mine ? "Already " + (published ? "published" : "archived") : notYours);
		menu.add(archive);
		// curate type 1 publishes the document
		JMenuItem publish = item("Publish", () -> owner.getRequestManager().curateDocument(listed,
								1, owner));
		// Unlike Archive and Delete, Publish stays enabled for the user's own models even when
		// already archived or published.
		enable(publish, mine, notYours);
		menu.add(publish);
		JMenuItem delete = item("Delete...", () -> owner.getRequestManager().deleteDocument(listed, owner));
		enable(delete, mine && !archived && !published,
				mine ? "Not for a published or archived " + typeName : notYours);
		menu.add(delete);
		return menu;
	}

	/** Version key of a model, as copied by the Copy ID Number item. */
	public static String idNumber(VCDocumentInfo document) {
		return document.getVersion().getVersionKey().toString();
	}

	/** Display name of a listed model's type: BioModel, MathModel, or Geometry. */
	public static String documentTypeName(VCDocumentInfo document) {
		if (document instanceof BioModelInfo) {
			return "BioModel";
		} else if (document instanceof MathModelInfo) {
			return "MathModel";
		}
		// Any type other than BioModelInfo or MathModelInfo is labeled Geometry.
		return "Geometry";
	}

	/** The Compare With submenu: previous/latest/another edition of the same branch, and another model. */
	private JMenu createCompareMenu(VCDocumentInfo listed) {
		JMenu compare = new JMenu("Compare With");
		List<Date> others = otherEditionDates(listed);
		Date selectedDate = listed.getVersion().getDate();
		// Editions dated exactly the same as this one count as neither older nor newer.
		boolean hasOlder = others.stream().anyMatch(date -> date.before(selectedDate));
		boolean hasNewer = others.stream().anyMatch(date -> date.after(selectedDate));
		JMenuItem previous = item("Previous Edition", () -> withListedModel(listed).comparePreviousEdition());
		enable(previous, hasOlder, "No earlier edition");
		compare.add(previous);
		JMenuItem latest = item("Latest Edition", () -> withListedModel(listed).compareLatestEdition());
		enable(latest, hasNewer, "This is the latest edition");
		compare.add(latest);
		JMenuItem another = item("Another Edition...", () -> withListedModel(listed).compareAnotherEdition());
		enable(another, !others.isEmpty(), "No other editions");
		compare.add(another);
		// The route is fixed when the menu is built: the supplied consumer if there is one,
		// otherwise the adapter's picker.
		compare.add(item("Another Model...", null != compareAnotherModel
								? () -> compareAnotherModel.accept(listed)
								: () -> withListedModel(listed).compareAnotherModel()));
		return compare;
	}

	/** Dates of the other editions of the listed model's document (same type and branch) in the locally-loaded catalog. */
	private List<Date> otherEditionDates(VCDocumentInfo listed) {
		DocumentManager documentManager = owner.getRequestManager().getDocumentManager();
		List<Date> dates = new ArrayList<>();
		// With no document manager the list is empty, which disables every edition comparison.
		if (documentManager == null) {
			return dates;
		}
		// Picks the catalog by type; anything that is neither a BioModel nor a MathModel is looked
		// up among geometries.
		VCDocumentInfo[] allEditions = listed instanceof BioModelInfo
				? documentManager.getBioModelInfos() : listed instanceof MathModelInfo
				? documentManager.getMathModelInfos() : documentManager.getGeometryInfos();
		Version selected = listed.getVersion();
		for (VCDocumentInfo candidate : allEditions) {
			Version version = candidate.getVersion();
			// Same branch but a different version key, so the listed edition itself is left out.
			if (selected.getBranchID().equals(version.getBranchID())
					&& !selected.getVersionKey().equals(version.getVersionKey())) {
				dates.add(version.getDate());
			}
		}
		return dates;
	}

	private boolean isOwnedByUser(Version version) {
		DocumentManager documentManager = owner.getRequestManager().getDocumentManager();
		User user = documentManager == null ? null : documentManager.getUser();
		// False when no user is signed in or the version has no owner.
		return null != user && null != version.getOwner() && version.getOwner().compareEqual(user);
	}

	/** The adapter backing a {@link DatabaseWindowManager}, bound to a single listed model. */
	private ListedModelManager withListedModel(VCDocumentInfo listed) {
		ListedModelManager listedModelManager = manager();
		// Must rebind before every action, because the adapter's actions read getPanelSelection.
		listedModelManager.listedModel = listed;
		return listedModelManager;
	}
	/** The reused {@link ListedModelManager}, constructed on first use. */
	private ListedModelManager manager() {
		if (manager == null) {
			manager = new ListedModelManager(owner.getRequestManager(), owner);
		}
		return manager;
	}

	private static JMenuItem item(String label, Runnable action) {
		JMenuItem item = new JMenuItem(label);
		// Keeps letters only, e.g. "Export / Save to File..." gives "ExportSavetoFileMenuItem".
		item.setName(label.replaceAll("[^A-Za-z]", "") + "MenuItem");
		// A null action fails only when the item is clicked, not when it is built.
		item.addActionListener(e -> action.run());
		return item;
	}

	private static void enable(JMenuItem item, boolean enabled, String reasonWhenDisabled) {
		item.setEnabled(enabled);
		// Enabled items carry no tooltip.
		item.setToolTipText(enabled ? null : reasonWhenDisabled);
	}

	private static void copyToClipboard(String value) {
		StringSelection selection = new StringSelection(value);
		// The selection is also passed as the clipboard owner.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
	}
}
