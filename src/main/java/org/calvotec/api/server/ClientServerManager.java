package org.calvotec.api.server;

import cbit.vcell.client.server.ClientServerInfo;
import cbit.vcell.clientdb.ClientDocumentManager;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.calvotec.util.DataAccessException;
import org.calvotec.util.document.User;
import org.calvotec.util.document.VCellSoftwareVersion;

/**
 * The client's connection to the model database and sign-in server: signing in as a user or as a guest, signing
 * up, signing out, and the state of the connection. It fires "connectionStatus" (a {@link ConnectionStatus}) on
 * every change of state and "versionMismatch" (a {@link VersionMismatch}, or null) when the server's software
 * version is found to differ from the client's, or no longer to differ; both may arrive on any thread. It also holds
 * the simulation server.
 */
public class ClientServerManager {
	private static final Logger lg = LogManager.getLogger(ClientServerManager.class);

	public static final String PROPERTY_CONNECTION_STATUS = "connectionStatus";
	public static final String PROPERTY_VERSION_MISMATCH = "versionMismatch";

	/** The server's and the client's software versions, when they differ. */
	public record VersionMismatch(VCellSoftwareVersion server, VCellSoftwareVersion client) {
	}

	private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
	private final ModelDatabaseServer server;
	private final SimulationServer simulationServer = SimulationServer.load();
	private ConnectionStatus connectionStatus = new ConnectionStatus(ConnectionStatus.NOT_CONNECTED, null);
	private ClientServerInfo clientServerInfo = null;
	private ClientDocumentManager documentManager = null;
	private VersionMismatch versionMismatch;

	/** Finds the installed server and compares its software version with the client's. */
	public ClientServerManager() {
		server = ModelDatabaseServer.load();
		versionMismatch = compareVersions();
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	/** The simulation server, which the signed-in user's simulations are run on. */
	public SimulationServer getSimulationServer() {
		return simulationServer;
	}

	/** The two software versions while the server's differs from the client's, otherwise null. */
	public synchronized VersionMismatch getVersionMismatch() {
		return versionMismatch;
	}

	public synchronized ConnectionStatus getConnectionStatus() {
		return connectionStatus;
	}

	/** What the client last signed in with, or null. */
	public synchronized ClientServerInfo getClientServerInfo() {
		return clientServerInfo;
	}

	/** The signed-in user's document manager while connected, otherwise null. */
	public synchronized ClientDocumentManager getDocumentManager() {
		return documentManager;
	}

	/**
	 * Signs in (status 3, then 1) and reads the user's catalogue, ending any earlier session. Runs off the event
	 * thread: it waits for the server.
	 *
	 * @throws DataAccessException when the server refuses the sign-in (the status is then 0)
	 */
	public void connect(ClientServerInfo info) throws DataAccessException {
		setConnectionStatus(new ConnectionStatus(ConnectionStatus.INITIALIZING, info.getUserName()), null, null);
		checkVersion();
		try {
			User user = server.logIn(info.getUserName(), info.getPassword());
			ClientDocumentManager manager = new ClientDocumentManager(server, user);
			manager.initAllDatabaseInfos();
			setConnectionStatus(new ConnectionStatus(ConnectionStatus.CONNECTED, user.getName()), info, manager);
			lg.info("Signed in as {}", user.getName());
		} catch (DataAccessException | RuntimeException e) {
			setConnectionStatus(new ConnectionStatus(ConnectionStatus.NOT_CONNECTED, null), null, null);
			throw e;
		}
	}

	/**
	 * Makes a new account and signs in with it.
	 *
	 * @throws DataAccessException when the server refuses the name or password
	 */
	public void signUp(ClientServerInfo info) throws DataAccessException {
		server.signUp(info.getUserName(), info.getPassword());
		connect(info);
	}

	/** Signs out (status 0). */
	public void disconnect() {
		setConnectionStatus(new ConnectionStatus(ConnectionStatus.NOT_CONNECTED, null), null, null);
	}

	private void setConnectionStatus(ConnectionStatus status, ClientServerInfo info, ClientDocumentManager manager) {
		ConnectionStatus old;
		synchronized (this) {
			old = connectionStatus;
			connectionStatus = status;
			clientServerInfo = info;
			documentManager = manager;
		}
		propertyChangeSupport.firePropertyChange(PROPERTY_CONNECTION_STATUS, old, status);
	}

	/** Asks the server's version again, and tells the listeners when the mismatch changed. */
	private void checkVersion() {
		VersionMismatch mismatch = compareVersions();
		VersionMismatch old;
		synchronized (this) {
			old = versionMismatch;
			versionMismatch = mismatch;
		}
		propertyChangeSupport.firePropertyChange(PROPERTY_VERSION_MISMATCH, old, mismatch);
	}

	private VersionMismatch compareVersions() {
		VCellSoftwareVersion serverVersion = server.getServerSoftwareVersion();
		VCellSoftwareVersion clientVersion = VCellSoftwareVersion.fromSystemProperty();
		return serverVersion.equals(clientVersion) ? null : new VersionMismatch(serverVersion, clientVersion);
	}
}
