package cbit.vcell.client.server;

import org.calvotec.util.document.User;

/**
 * What the client signs in to the model database with: a user name and password, or the guest account.
 */
public class ClientServerInfo {
	private final String userName;
	private final String password;

	private ClientServerInfo(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	/** Signs in as the named user. */
	public static ClientServerInfo createLoginInfo(String userName, String password) {
		return new ClientServerInfo(userName, password);
	}

	/** Signs in to the guest account, which needs no password. */
	public static ClientServerInfo createGuestInfo() {
		return new ClientServerInfo(User.GUEST_NAME, "");
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}
}
