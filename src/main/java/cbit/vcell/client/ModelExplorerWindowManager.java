package cbit.vcell.client;

import cbit.vcell.client.desktop.ModelExplorerPanel;
import cbit.vcell.client.desktop.biomodel.BioModelsNetModelInfo;
import cbit.vcell.client.desktop.biomodel.BioModelsNetPanel;

import java.awt.Component;

import javax.swing.JPopupMenu;

import org.calvotec.api.server.ConnectionStatus;
import org.calvotec.util.document.VCDocumentInfo;

/**
 * Window manager for the top level Model Explorer window.
 */
public class ModelExplorerWindowManager extends TopLevelWindowManager {
	private final ModelExplorerPanel panel;
	/**
	 * One shared instance, so every menu reuses the same adapter.
	 */
	private ListedModelActions listedModelActions = null;	// built on first context menu
	public ModelExplorerWindowManager(RequestManager requestManager) {
		super(requestManager);
		this.panel = new ModelExplorerPanel(this);
	}
	@Override
	public Component getComponent() {
		return panel;
	}
	@Override
	public String getManagerID() {
		return "ModelExplorerWindow";
	}
	@Override
	public boolean isRecyclable() {
		// the window is kept for reuse
		return true;
	}
	/** Opens a recent/database model in a new document window. */
	public void openModel(VCDocumentInfo documentInfo) {
		// true forces the document into a new window even if one could be reused.
		getRequestManager().openDocument(documentInfo, this, true);
	}
	/** Imports a selected BioModels.net model. */
	public void importModel(BioModelsNetModelInfo bioModelsNetModelInfo) {
		BioModelsNetPanel.importModel(bioModelsNetModelInfo, this);
	}
	/** Context menu on currently listed models. */
	public JPopupMenu createModelMenu(VCDocumentInfo documentInfo) {
		if (listedModelActions == null) {
			// Another Model... goes to this panel's comparison flow instead of the database
			// window's picker.
			listedModelActions = new ListedModelActions(this, this::startComparison);
		}
		// No explore action, so the menu has no Show in Model Explorer item.
		return listedModelActions.createMenu(documentInfo, () -> openModel(documentInfo));
	}
	/** Starts a comparison anchored to a model. */
	public void startComparison(VCDocumentInfo anchorModel) {
		panel.startComparison(anchorModel);
	}
	/** Compares two explicit models. */
	public void compare(VCDocumentInfo left, VCDocumentInfo right) {
		DatabaseWindowManager.compare(this, left, right);
	}
	/** Selects an already listed model. */
	public void showModel(VCDocumentInfo documentInfo) {
		panel.showModel(documentInfo);
	}
	/** Catalogs populate (connected) or clear (otherwise); transitional statuses keep the loaded catalog. */
	public void updateConnectionStatus(ConnectionStatus connectionStatus) {
		// status 1 is connected; 2 and 3 are transitional
		boolean connected = null != connectionStatus
				&& ConnectionStatus.CONNECTED == connectionStatus.getStatus();
		// A null status counts as disconnected, not transitional, so it clears the catalogs.
		boolean transientChange = null != connectionStatus
				&& (2 == connectionStatus.getStatus()
						|| ConnectionStatus.INITIALIZING == connectionStatus.getStatus());
		if (transientChange) {
			// keep the current catalog until the status settles
			return;
		}
		// Passing null clears the panel's catalogs.
		panel.setDocumentManager(connected ? getRequestManager().getDocumentManager() : null);
	}
}
