package cbit.vcell.client;

import java.awt.Component;

import javax.swing.JComponent;

import org.calvotec.util.document.VCDocumentInfo;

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

	public void exportDocument() {
	}

	public void findModelsUsingSelectedGeometry() {
	}

	public void accessPermissions(Component requester, VCDocumentInfo documentInfo, boolean bAllowChanges) {
	}

	public void comparePreviousEdition() {
	}

	public void compareLatestEdition() {
	}

	public void compareAnotherEdition() {
	}

	public void compareAnotherModel() {
	}

	public static void compare(TopLevelWindowManager requester, VCDocumentInfo older, VCDocumentInfo newer) {
	}
}
