package org.calvotec.client.logicalwindow;

import java.awt.Window;

import javax.swing.JDialog;

/**
 * A dialog of the client, owned by the window of an {@link LWContainerHandle} and modal over
 * that window and the windows it belongs to.
 */
public class LWDialog extends JDialog implements LWContainerHandle {

	public LWDialog(LWContainerHandle parent, String title) {
		super(parent == null ? null : parent.getWindow(), title, ModalityType.DOCUMENT_MODAL);
	}

	@Override
	public Window getWindow() {
		return this;
	}
}
