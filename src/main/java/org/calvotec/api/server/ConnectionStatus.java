package org.calvotec.api.server;

/**
 * The state of the client's connection to the model database, and the user it is for.
 */
public class ConnectionStatus {
	public static final int NOT_CONNECTED = 0;
	public static final int CONNECTED = 1;
	public static final int INITIALIZING = 3;

	private final int status;
	private final String userName;

	public ConnectionStatus(int status, String userName) {
		this.status = status;
		this.userName = userName;
	}

	/** 0 not logged in, 1 connected, 2 disconnected, 3 logging in or reconnecting. */
	public int getStatus() {
		return status;
	}

	/** The user logged in or logging in, or null when there is none. */
	public String getUserName() {
		return userName;
	}
}
