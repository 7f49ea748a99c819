package org.calvotec.client.logicalwindow;

import java.awt.Window;

/**
 * A window that can own the client's dialogs; {@link LWTopFrame} and {@link LWDialog} are
 * handles of themselves, and any other window can be wrapped as one.
 */
@FunctionalInterface
public interface LWContainerHandle {

	/** The window that owns dialogs opened over this handle; null for none. */
	Window getWindow();
}
