package cbit.vcell.client;

import cbit.vcell.biomodel.BioModel;
import cbit.vcell.client.desktop.ACLEditor;
import cbit.vcell.client.desktop.ModelPickerDialog;
import cbit.vcell.client.task.AsynchClientTask;
import cbit.vcell.client.task.ClientTaskDispatcher;
import cbit.vcell.clientdb.ClientDocumentManager;
import cbit.vcell.clientdb.DocumentManager;
import cbit.vcell.geometry.Geometry;
import cbit.vcell.mapping.SimulationContext;
import cbit.vcell.mathmodel.MathModel;
import cbit.xml.merge.XmlTreeDiff;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.calvotec.util.DataAccessException;
import org.calvotec.util.UserCancelException;
import org.calvotec.util.document.BioModelInfo;
import org.calvotec.util.document.KeyValue;
import org.calvotec.util.document.User;
import org.calvotec.util.document.VCDocument;
import org.calvotec.util.document.VCDocumentInfo;
import org.calvotec.util.document.Version;
import org.calvotec.util.document.VersionFlag;
import org.calvotec.util.gui.DialogUtils;

/**
 * The operations on a document chosen from the database's lists: export, comparisons, the models using a geometry
 * and permissions. Each reads its document through {@link #getPanelSelection()}.
 */
public class DatabaseWindowManager extends TopLevelWindowManager {
	private final JComponent panel;

	public DatabaseWindowManager(JComponent panel, RequestManager requestManager) {
		super(requestManager);
		this.panel = panel;
	}

	@Override
	public Component getComponent() {
		return panel;
	}

	@Override
	public String getManagerID() {
		return "DatabaseWindow";
	}

	@Override
	public boolean isRecyclable() {
		return true;
	}

	/** The document the operations work on. */
	public VCDocumentInfo getPanelSelection() {
		return null;
	}

	/** Export / Save to File: the request manager writes the selected document to a file the user chooses. */
	public void exportDocument() {
		getRequestManager().exportDocument(this, null);
	}

	/**
	 * Lists the saved BioModel and MathModel versions whose documents use the selected geometry version, read through
	 * the document manager.
	 */
	public void findModelsUsingSelectedGeometry() {
		VCDocumentInfo geometry = getPanelSelection();
		String geometryName = SavedDocumentRequests.describe(geometry);
		AsynchClientTask search = new AsynchClientTask("Finding the models using " + geometryName, 1) {
			@Override
			public void run(Hashtable<String, Object> hashTable) throws Exception {
				hashTable.put("users", modelsUsing(DocumentTasks.connected(getRequestManager(), "find models"),
						geometry.getVersion().getVersionKey()));
			}
		};
		AsynchClientTask show = new AsynchClientTask("Showing the models using " + geometryName, 3) {
			@Override
			@SuppressWarnings("unchecked")
			public void run(Hashtable<String, Object> hashTable) {
				List<String> users = (List<String>) hashTable.get("users");
				JPanel message = new JPanel(new BorderLayout(0, 6));
				message.add(new JLabel(users.isEmpty() ? "No saved model uses the Geometry " + geometryName
						: users.size() + (1 == users.size() ? " saved model version uses" : " saved model versions use")
								+ " the Geometry " + geometryName + ":"),
						BorderLayout.NORTH);
				if (!users.isEmpty()) {
					JList<String> list = new JList<>(users.toArray(new String[0]));
					list.setName("ModelsUsingGeometryList");
					message.add(new JScrollPane(list), BorderLayout.CENTER);
				}
				JOptionPane.showMessageDialog(getComponent(), message, "Models Using Geometry",
						JOptionPane.INFORMATION_MESSAGE);
			}
		};
		ClientTaskDispatcher.dispatch(getComponent(), new Hashtable<>(), new AsynchClientTask[] { search, show });
	}

	/** "BioModel "name" (date)" for each saved model version whose document has the geometry version, sorted. */
	private static List<String> modelsUsing(ClientDocumentManager documentManager, KeyValue geometryKey)
			throws DataAccessException {
		List<String> users = new ArrayList<>();
		for (VCDocumentInfo info : Stream.concat(Stream.of(documentManager.getBioModelInfos()),
				Stream.of(documentManager.getMathModelInfos())).toList()) {
			VCDocument document = documentManager.getDocument(info);
			Stream<Geometry> geometries = document instanceof BioModel bioModel
					? Stream.of(bioModel.getSimulationContexts()).map(SimulationContext::getGeometry)
					: Stream.of(((MathModel) document).getGeometry());
			if (geometries.anyMatch(geometry -> null != geometry.getVersion()
					&& geometryKey.equals(geometry.getVersion().getVersionKey()))) {
				users.add(ListedModelActions.documentTypeName(info) + " " + SavedDocumentRequests.describe(info));
			}
		}
		users.sort(null);
		return users;
	}

	/**
	 * Shows the document's permissions in an {@link ACLEditor} and, once the user confirms, sets them through the
	 * document manager; Cancel changes nothing.
	 *
	 * @param bAllowChanges true to let the permissions be edited whoever the user is; false leaves them editable only
	 *                      for the owner of a version not yet published (the server holds to the same rule)
	 */
	public void accessPermissions(Component requester, VCDocumentInfo documentInfo, boolean bAllowChanges) {
		DocumentManager documentManager = getRequestManager().getDocumentManager();
		if (null == documentManager) {
			DialogUtils.showWarningDialog(requester, "Sign in to the model database first");
			return;
		}
		Version version = documentInfo.getVersion();
		User user = documentManager.getUser();
		boolean editable = bAllowChanges || null != version.getOwner() && version.getOwner().compareEqual(user)
				&& VersionFlag.Published != version.getFlag();
		ACLEditor editor = new ACLEditor(version.getGroupAccess(), editable);
		AccessPermissionDialogProxy proxy = new AccessPermissionDialogProxy(
				"Permissions for " + SavedDocumentRequests.describe(documentInfo), editor, requester);
		DialogUtils.showModalJDialogOnTop(proxy.dialog, requester);
		if (!editor.isConfirmed(proxy.getUserResult())) {
			return;
		}
		AsynchClientTask change = new AsynchClientTask("Changing the permissions", 1) {
			@Override
			public void run(Hashtable<String, Object> hashTable) throws Exception {
				DocumentTasks.connected(getRequestManager(), "set permissions").setGroupAccess(documentInfo,
						editor.getGroupAccess());
			}
		};
		ClientTaskDispatcher.dispatch(requester, new Hashtable<>(), new AsynchClientTask[] { change });
	}

	/** Compares the selected version with the version of its model saved just before it. */
	public void comparePreviousEdition() {
		VCDocumentInfo selected = getPanelSelection();
		compareWith(selected, otherEditions(selected).filter(other -> before(other, selected)).reduce((a, b) -> b),
				"There is no earlier edition");
	}

	/** Compares the selected version with the latest version of its model. */
	public void compareLatestEdition() {
		VCDocumentInfo selected = getPanelSelection();
		compareWith(selected, otherEditions(selected).filter(other -> before(selected, other)).reduce((a, b) -> b),
				"This is the latest edition");
	}

	/** Compares the selected version with another version of its model that the user picks. */
	public void compareAnotherEdition() {
		VCDocumentInfo selected = getPanelSelection();
		Edition[] editions = otherEditions(selected).map(Edition::new).toArray(Edition[]::new);
		if (0 == editions.length) {
			DialogUtils.showWarningDialog(getComponent(), "There are no other editions");
			return;
		}
		Object chosen = JOptionPane.showInputDialog(getComponent(),
				"Compare " + SavedDocumentRequests.describe(selected) + " with:", "Compare With Another Edition",
				JOptionPane.QUESTION_MESSAGE, null, editions, editions[editions.length - 1]);
		if (chosen instanceof Edition edition) {
			compareWith(selected, Optional.of(edition.info()), null);
		}
	}

	/** Compares the selected document with another document of its kind that the user picks. */
	public void compareAnotherModel() {
		VCDocumentInfo selected = getPanelSelection();
		DocumentManager documentManager = getRequestManager().getDocumentManager();
		if (null == documentManager) {
			DialogUtils.showWarningDialog(getComponent(), "Sign in to the model database first");
			return;
		}
		VCDocument.VCDocumentType type = selected instanceof BioModelInfo ? VCDocument.VCDocumentType.BIOMODEL_DOC
				: VCDocument.VCDocumentType.MATHMODEL_DOC;
		try {
			VCDocumentInfo other = ModelPickerDialog.pick(getComponent(),
					"Compare " + selected.getVersion().getName() + " With", "Compare", documentManager, type);
			compareWith(selected, Optional.of(other), null);
		} catch (UserCancelException e) {
			// Nothing to compare with
		}
	}

	/**
	 * Compares two saved documents, the older one first: the request manager reads and compares them off the event
	 * thread, then shows the result.
	 */
	public static void compare(TopLevelWindowManager requester, VCDocumentInfo older, VCDocumentInfo newer) {
		RequestManager requestManager = requester.getRequestManager();
		AsynchClientTask compare = new AsynchClientTask("Comparing " + older.getVersion().getName() + " with "
				+ newer.getVersion().getName(), 1) {
			@Override
			public void run(Hashtable<String, Object> hashTable) {
				hashTable.put("treeDiff", requestManager.compareWithOther(older, newer));
			}
		};
		AsynchClientTask show = new AsynchClientTask("Showing the comparison", 3) {
			@Override
			public void run(Hashtable<String, Object> hashTable) {
				requestManager.showComparisonResults(requester, (XmlTreeDiff) hashTable.get("treeDiff"),
						SavedDocumentRequests.describe(older), SavedDocumentRequests.describe(newer));
			}
		};
		ClientTaskDispatcher.dispatch(requester.getComponent(), new Hashtable<>(),
				new AsynchClientTask[] { compare, show });
	}

	/** A version of the model offered for comparison, shown by its name and date. */
	private record Edition(VCDocumentInfo info) {
		@Override
		public String toString() {
			return SavedDocumentRequests.describe(info);
		}
	}

	/** Compares the selected version with the other, older one first, or says why there is none. */
	private void compareWith(VCDocumentInfo selected, Optional<VCDocumentInfo> other, String noneMessage) {
		if (other.isEmpty()) {
			DialogUtils.showWarningDialog(getComponent(), noneMessage);
		} else if (before(other.get(), selected)) {
			compare(this, other.get(), selected);
		} else {
			compare(this, selected, other.get());
		}
	}

	/** The other versions of the selected document's model in the user's catalogue, oldest first. */
	private Stream<VCDocumentInfo> otherEditions(VCDocumentInfo selected) {
		DocumentManager documentManager = getRequestManager().getDocumentManager();
		return null == documentManager ? Stream.empty()
				: SavedDocumentRequests.versions(documentManager, selected).stream()
						.filter(version -> !version.equals(selected));
	}

	private static boolean before(VCDocumentInfo first, VCDocumentInfo second) {
		return first.getVersion().getDate().before(second.getVersion().getDate());
	}
}
