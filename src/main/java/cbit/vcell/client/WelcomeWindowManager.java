/*
 * Manages the welcome window by wrapping a WelcomePanel and turning its user actions into calls on
 * the request manager, which must be a ClientRequestManager because most actions cast it. The
 * constructor wires the panel to version-mismatch changes from the ClientServerManager and starts
 * the sign-in of the previous session. It also creates new documents through dispatched client
 * tasks and reads and saves whether the window stays open.
 */
package cbit.vcell.client;

import cbit.vcell.client.desktop.WelcomePanel;
import cbit.vcell.client.task.AsynchClientTask;
import cbit.vcell.client.task.ClientTaskDispatcher;
import cbit.vcell.resource.VCellConfiguration;

import java.awt.Component;
import java.util.Hashtable;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.calvotec.api.server.ClientServerManager;
import org.calvotec.api.server.ConnectionStatus;
import org.calvotec.util.document.VCDocument;
import org.calvotec.util.document.VCDocumentInfo;

public class WelcomeWindowManager extends TopLevelWindowManager {
	private static final Logger lg = LogManager.getLogger(WelcomeWindowManager.class);

	private static final String KEEP_OPEN_KEY = "vcell.client.welcome.keepOpen";
	
	private final WelcomePanel panel;

	/**
	 * Choices for creating a new document, each pairing a menu label with a document type and an
	 * option code for DocumentCreationInfo.
	 */
	public enum NewModel {
		BIOMODEL("New BioModel", VCDocument.VCDocumentType.BIOMODEL_DOC, 0),
		MATHMODEL_NONSPATIAL("Non-Spatial", VCDocument.VCDocumentType.MATHMODEL_DOC, 0),
		MATHMODEL_SPATIAL_EXISTING("Spatial from database geometry", VCDocument.VCDocumentType.MATHMODEL_DOC, 1),
		MATHMODEL_SPATIAL_NEW("Spatial from new geometry", VCDocument.VCDocumentType.MATHMODEL_DOC, 3),
		MATHMODEL_FROM_BIOMODEL("From BioModel", VCDocument.VCDocumentType.MATHMODEL_DOC, 2),
		;

		public final String label;
		public final VCDocument.VCDocumentType documentType;
		/**
		 * Option codes are not in declaration order: spatial-from-new is 3 while from-BioModel is
		 * 2.
		 */
		private final int option;

		NewModel(String label, VCDocument.VCDocumentType documentType, int option) {
			this.label = label;
			this.documentType = documentType;
			this.option = option;
		}
	}

	private ListedModelActions listedModelActions = null;

	public WelcomeWindowManager(RequestManager requestManager) {
		super(requestManager);

		panel = new WelcomePanel(this);

		ClientServerManager clientServerManager = ((ClientRequestManager) requestManager).getClientServerManager();
		// Events arrive on whatever thread fires them, so only "versionMismatch" changes are
		// handled, and the panel update is moved onto the Swing event thread.
		clientServerManager.addPropertyChangeListener(e -> {
			if (!"versionMismatch".equals(e.getPropertyName())) {
				return;
			}
			ClientServerManager.VersionMismatch mismatch = (ClientServerManager.VersionMismatch) e.getNewValue();
			SwingUtilities.invokeLater(() -> panel.showVersionMismatch(mismatch));
		});
		// The listener only sees later changes, so the mismatch already known is shown now.
		panel.showVersionMismatch(clientServerManager.getVersionMismatch());
		// The account signed in with in an earlier run stays signed in until Log Out.
		((ClientRequestManager) requestManager).logInAsBefore(this);
	}

	@Override
	public Component getComponent() {
		return panel;
	}

	@Override
	public String getManagerID() {
		return "WelcomeWindow";
	}

	@Override
	public boolean isRecyclable() {
		return true;
	}

	public JPopupMenu createModelMenu(VCDocumentInfo documentInfo) {
		// Built once on first use and reused for every later menu.
		if (listedModelActions == null) listedModelActions = new ListedModelActions(this, this::compareInModelExplorer);
		return listedModelActions.createMenu(documentInfo, () -> openModel(documentInfo), () -> showModelExplorer(documentInfo));
	}

	public void compareInModelExplorer(VCDocumentInfo documentInfo) {
		((ClientRequestManager) getRequestManager()).compareInModelExplorer(documentInfo);
	}

	public void showModelExplorer(VCDocumentInfo documentInfo) {
		((ClientRequestManager) getRequestManager()).showModelExplorer(documentInfo);
	}

	public void openModel(VCDocumentInfo documentInfo) {
		getRequestManager().openDocument(documentInfo, this, true);
	}

	public void importModel() {
		((ClientRequestManager) getRequestManager()).importDocument(this);
	}

	public void newModel(NewModel kind) {
		// The kind supplies both the document type and the option code, for example
		// MATHMODEL_SPATIAL_EXISTING gives MATHMODEL_DOC with option 1.
		AsynchClientTask[] tasks = newDocument(new VCDocument.DocumentCreationInfo(kind.documentType, kind.option));
		if (NewModel.MATHMODEL_SPATIAL_NEW == kind) return;
		Hashtable<String, Object> hash = new Hashtable<>();
		// The panel and request manager go into the table handed to the dispatched tasks, with the
		// panel also used as the dispatch parent.
		hash.put("guiParent", panel);
		hash.put("requestManager", getRequestManager());
		ClientTaskDispatcher.dispatch(panel, hash, tasks, false);
	}

	public void logIn(boolean guest) {
		((ClientRequestManager) getRequestManager()).logIn(this, guest);
	}

	public void signUp() {
		((ClientRequestManager) getRequestManager()).signUpFromGuest(this);
	}

	public void logOut() {
		getRequestManager().logOut(this);
	}

	public void updateConnectionStatus(ConnectionStatus connectionStatus) {
		// The panel gets both the new status and the current document manager.
		panel.updateConnectionStatus(connectionStatus, getRequestManager().getDocumentManager());
	}

	public static boolean isKeptOpen() {
		try {
			// Any stored text other than "true" (in any letter case) reads as false, and a missing
			// key defaults to false.
			return Boolean.parseBoolean(VCellConfiguration.getValue(KEEP_OPEN_KEY, "false"));
		} catch (Exception e) {
			// A failed read is logged and treated as not kept open.
			lg.warn("Could not read {} from the VCell configuration", KEEP_OPEN_KEY, e);
		}
		return false;
	}

	public static void setKeptOpen(boolean keptOpen) {
		try {
			VCellConfiguration.putValue(KEEP_OPEN_KEY, Boolean.toString(keptOpen));
		} catch (Exception e) {
			// A failed save is only logged, so the caller is not told the setting was not kept.
			lg.warn("Could not save {} to the VCell configuration", KEEP_OPEN_KEY, e);
		}
	}

}
