package cbit.vcell.client.desktop;

import cbit.vcell.client.ChildWindowManager;
import cbit.vcell.client.TopLevelWindowManager;

import org.calvotec.api.server.ConnectionStatus;

/**
 * A top-level window of the client: it is told the state of the connection to the server.
 */
public interface TopLevelWindow {

	TopLevelWindowManager getTopLevelWindowManager();

	/** Called on the event thread at every change of the connection's state. */
	void updateConnectionStatus(ConnectionStatus connectionStatus);

	void updateMemoryStatus(long freeBytes, long totalBytes);

	void updateWhileInitializing(int remainingVCellClasses);

	ChildWindowManager getChildWindowManager();
}
