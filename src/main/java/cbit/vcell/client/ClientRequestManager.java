/*
 * Serves the desktop client's requests around one ClientServerManager. Every connection-status
 * change it fires is moved to the Swing event thread and handed to the Model Explorer and to each
 * live top-level window. The guest, dialog, sign-up and remembered-account paths all end in
 * connect, which works in a dispatched task and stores the account in user settings once the call
 * succeeds; logOut disconnects and clears those settings. Document requests are passed to
 * DocumentTasks, SavedDocumentRequests and NewDocumentTasks. Simulation requests wrap
 * ClientSimManager calls in dispatched tasks that read the signed-in user when they run.
 */
package cbit.vcell.client;

import cbit.vcell.client.data.DataViewerController;
import cbit.vcell.client.data.MergedDatasetViewerController;
import cbit.vcell.client.desktop.ComparisonWindow;
import cbit.vcell.client.desktop.LoginDialog;
import cbit.vcell.client.desktop.ModelExplorerWindow;
import cbit.vcell.client.desktop.TopLevelWindow;
import cbit.vcell.client.server.ClientServerInfo;
import cbit.vcell.client.server.UserPreferences;
import cbit.vcell.client.task.AsynchClientTask;
import cbit.vcell.client.task.ClientTaskDispatcher;
import cbit.vcell.clientdb.DocumentManager;
import cbit.vcell.export.server.ExportSpecs;
import cbit.vcell.mapping.SimulationContext;
import cbit.vcell.resource.VCellConfiguration;
import cbit.vcell.server.ServerInfo;
import cbit.vcell.server.SimulationStatus;
import cbit.vcell.simdata.DataManager;
import cbit.vcell.simdata.OutputContext;
import cbit.vcell.simdata.VtkManager;
import cbit.vcell.solver.Simulation;
import cbit.vcell.solver.SimulationInfo;
import cbit.xml.merge.XmlTreeDiff;
import cbit.xml.merge.gui.TMLPanel;

import java.awt.Component;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.calvotec.api.server.AsynchMessageManager;
import org.calvotec.api.server.ClientServerManager;
import org.calvotec.api.server.ConnectionStatus;
import org.calvotec.client.logicalwindow.LWTopFrame;
import org.calvotec.util.DataAccessException;
import org.calvotec.util.document.BioModelInfo;
import org.calvotec.util.document.MathModelInfo;
import org.calvotec.util.document.VCDataIdentifier;
import org.calvotec.util.document.VCDocument;
import org.calvotec.util.document.VCDocumentInfo;
import org.calvotec.util.importer.PathwayImportPanel;

/**
 * The client's request manager: it owns the connection to the server, hands every change of the connection's
 * state to the open windows, and carries out the windows' requests.
 */
public class ClientRequestManager implements RequestManager {
	private static final Logger lg = LogManager.getLogger(ClientRequestManager.class);
	/** The settings keeping the account signed in with, until Log Out: its user name and password as typed. */
	private static final String LOGIN_USER_KEY = "vcell.client.login.user";
	private static final String LOGIN_PASSWORD_KEY = "vcell.client.login.password";

	/**
	 * One manager per request manager, made with it; connection state, the document manager and
	 * the simulation server all come from it.
	 */
	private final ClientServerManager clientServerManager = new ClientServerManager();
	/** The one Model Explorer window, made on first use; closing it only hides it. */
	private ModelExplorerWindow modelExplorerWindow = null;

	public ClientRequestManager() {
		// Registered once in the constructor; property changes other than the connection status
		// are ignored.
		clientServerManager.addPropertyChangeListener(e -> {
			if (ClientServerManager.PROPERTY_CONNECTION_STATUS.equals(e.getPropertyName())) {
				ConnectionStatus status = (ConnectionStatus) e.getNewValue();
				// The status is captured from the event and applied later on the Swing event
				// thread, whatever thread fired the change.
				SwingUtilities.invokeLater(() -> updateConnectionStatus(status));
			}
		});
	}

	public ClientServerManager getClientServerManager() {
		return clientServerManager;
	}

	/** Hands the connection's state to every open top-level window and to the Model Explorer. */
	private void updateConnectionStatus(ConnectionStatus status) {
		// The explorer stays null until first shown. Once made, it keeps receiving updates even
		// while hidden.
		if (null != modelExplorerWindow) {
			modelExplorerWindow.getManager().updateConnectionStatus(status);
		}
		// liveWindows yields weak references, and get returns null for a window already collected.
		// instanceof is false for null, so such windows are skipped, as are windows that are not
		// TopLevelWindow.
		LWTopFrame.liveWindows().map(WeakReference::get).forEach(window -> {
			if (window instanceof TopLevelWindow topLevelWindow) {
				topLevelWindow.updateConnectionStatus(status);
			}
		});
	}

	/** Signs in as a guest, or as the user the sign-in dialog names (who may sign up there instead). */
	public void logIn(TopLevelWindowManager requester, boolean guest) {
		// A guest answer is built without any dialog and is never a sign-up.
		LoginDialog.Answer answer = guest ? new LoginDialog.Answer(ClientServerInfo.createGuestInfo(), false)
				: LoginDialog.ask(requester.getComponent(), false);
		// A null answer means the dialog gave none, and nothing else happens.
		if (null != answer) {
			connect(requester, answer);
		}
	}

	/** Makes an account for someone trying the client as a guest, and signs in with it. */
	public void signUpFromGuest(TopLevelWindowManager requester) {
		LoginDialog.Answer answer = LoginDialog.ask(requester.getComponent(), true);
		if (null != answer) {
			connect(requester, answer);
		}
	}

	/** Signs in again as the account kept from an earlier run, if one is kept; the server checks it as at any sign-in. */
	public void logInAsBefore(TopLevelWindowManager requester) {
		// With no kept user name nothing happens; a missing password is read as an empty string.
		String userName = VCellConfiguration.getValue(LOGIN_USER_KEY, null);
		if (null != userName) {
			connect(requester, new LoginDialog.Answer(ClientServerInfo.createLoginInfo(userName,
					VCellConfiguration.getValue(LOGIN_PASSWORD_KEY, "")), false));
		}
	}

	/** Keeps the account in the user's settings, so that the next start signs in as it; null forgets it. */
	private static void keepLogIn(ClientServerInfo info) {
		// Both keys are written together, so a null info clears the user name and the password
		// alike.
		VCellConfiguration.putValue(LOGIN_USER_KEY, null == info ? null : info.getUserName());
		VCellConfiguration.putValue(LOGIN_PASSWORD_KEY, null == info ? null : info.getPassword());
	}

	private void connect(TopLevelWindowManager requester, LoginDialog.Answer answer) {
		AsynchClientTask connectTask = new AsynchClientTask(answer.signUp() ? "Signing up" : "Logging in", 1) {
			@Override
			public void run(Hashtable<String, Object> hashTable) throws Exception {
				// A sign-up goes to signUp; an ordinary sign-in goes through connectToServer,
				// which calls connect.
				if (answer.signUp()) {
					clientServerManager.signUp(answer.info());
				} else {
					connectToServer(requester, answer.info());
				}
				// This is reached only if the call above did not throw, so a refused sign-in is
				// never kept. A guest sign-in is kept too, so logInAsBefore later signs in as that
				// guest name.
				keepLogIn(answer.info());
			}
		};
		// Each dispatch gets a fresh Hashtable, so tasks from different requests share no values.
		ClientTaskDispatcher.dispatch(requester.getComponent(), new Hashtable<>(), new AsynchClientTask[] { connectTask });
	}

	@Override
	public void connectToServer(TopLevelWindowManager topLevelWindowManager, ClientServerInfo clientServerInfo)
			throws Exception {
		// The requester is not used; windows learn the new status through the listener registered
		// in the constructor.
		clientServerManager.connect(clientServerInfo);
	}

	@Override
	public void logOut(TopLevelWindowManager topLevelWindowManager) {
		// The account is forgotten after the disconnect, so the next start does not sign in by
		// itself.
		clientServerManager.disconnect();
		keepLogIn(null);
	}

	@Override
	public void exitApplication() {
		lg.info("Exiting");
		// System.exit ends the JVM at once with status 0; the log line is written first.
		System.exit(0);
	}

	@Override
	public ConnectionStatus getConnectionStatus() {
		return clientServerManager.getConnectionStatus();
	}

	@Override
	public ClientServerInfo getClientServerInfo() {
		return clientServerManager.getClientServerInfo();
	}

	/** The signed-in user's document manager while connected, otherwise null. */
	@Override
	public DocumentManager getDocumentManager() {
		return clientServerManager.getDocumentManager();
	}

	@Override
	public void updateStatusNow() {
	}

	/** Shows the Model Explorer, selecting the model if one is given. */
	public void showModelExplorer(VCDocumentInfo documentInfo) {
		// modelExplorer() makes the window if needed, refreshes its status, shows it and brings it
		// to the front before the model is selected.
		modelExplorer().showModel(documentInfo);
	}

	/** Shows the Model Explorer, picking a model to compare with this one. */
	public void compareInModelExplorer(VCDocumentInfo documentInfo) {
		modelExplorer().startComparison(documentInfo);
	}

	/** The Model Explorer's manager, its window made if need be, given the connection's state and shown. */
	private ModelExplorerWindowManager modelExplorer() {
		if (null == modelExplorerWindow) {
			// Made once and kept, so later calls reuse the same window and manager.
			modelExplorerWindow = new ModelExplorerWindow(new ModelExplorerWindowManager(this));
		}
		// The status is refreshed on every show, because a window made after the last change has
		// never received it through updateConnectionStatus.
		modelExplorerWindow.getManager().updateConnectionStatus(getConnectionStatus());
		modelExplorerWindow.setVisible(true);
		modelExplorerWindow.toFront();
		return modelExplorerWindow.getManager();
	}

	public void importDocument(TopLevelWindowManager requester) {
		DocumentTasks.importDocument(this, requester);
	}

	/** Shows the document in a new document window. */
	public void openInNewWindow(VCDocument document, TopLevelWindowManager requester) {
		DocumentTasks.showInNewWindow(this, document, requester);
	}

	@Override
	public void deleteDocument(VCDocumentInfo vcDocumentInfo, TopLevelWindowManager requester) {
		// The single-version request goes to the three-argument overload with false.
		deleteDocument(vcDocumentInfo, requester, false);
	}

	/** Nothing asks to delete all versions, so only the chosen one is deleted. */
	@Override
	public void deleteDocument(VCDocumentInfo vcDocumentInfo, TopLevelWindowManager requester,
			boolean bDeleteAllVersions) {
		SavedDocumentRequests.delete(this, vcDocumentInfo, requester);
	}

	@Override
	public AsynchClientTask[] newDocument(TopLevelWindowManager requester,
			VCDocument.DocumentCreationInfo documentCreationInfo) {
		// The tasks are returned for the caller to dispatch, not dispatched here.
		return NewDocumentTasks.tasks(this, requester, documentCreationInfo);
	}

	@Override
	public AsynchClientTask[] createNewGeometryTasks(TopLevelWindowManager requester,
			VCDocument.DocumentCreationInfo documentCreationInfo, AsynchClientTask[] introTasks, String owPrompt) {
		return null;
	}

	@Override
	public void openDocument(VCDocumentInfo vcDocumentInfo, TopLevelWindowManager requester, boolean bForceNewWindow) {
		DocumentTasks.open(this, vcDocumentInfo, requester);
	}

	@Override
	public void openDocument(VCDocument.VCDocumentType documentType, DocumentWindowManager requester) {
	}

	@Override
	public void saveDocument(DocumentWindowManager topLevelWindowManager, boolean saveAs) {
		DocumentTasks.save(this, topLevelWindowManager, saveAs, false);
	}

	@Override
	public void saveDocumentAsNew(DocumentWindowManager topLevelWindowManager) {
		// Always passes true for saveAs, whatever the window asks.
		DocumentTasks.save(this, topLevelWindowManager, true, false);
	}

	@Override
	public void revertToSaved(DocumentWindowManager topLevelWindowManager) {
	}

	@Override
	public void exportDocumentOfferingSave(DocumentWindowManager topLevelWindowManager) {
		DocumentTasks.exportOfferingSave(this, topLevelWindowManager);
	}

	@Override
	public void exportDocument(TopLevelWindowManager topLevelWindowManager, FileFilter fileFilter) {
		DocumentTasks.export(this, topLevelWindowManager, fileFilter);
	}

	@Override
	public void createMathModelFromApplication(BioModelWindowManager bioModelWindowManager, String exportKey,
			SimulationContext appSimContext) {
	}

	@Override
	public void createBioModelFromApplication(BioModelWindowManager bioModelWindowManager, String exportKey,
			SimulationContext appSimContext) {
	}

	@Override
	public BioModelInfo selectBioModelInfo(TopLevelWindowManager requester) {
		// The cast relies on pick returning info for the document type it was asked for.
		return (BioModelInfo) DocumentTasks.pick(this, requester, VCDocument.VCDocumentType.BIOMODEL_DOC);
	}

	@Override
	public MathModelInfo selectMathModelInfo(TopLevelWindowManager requester) {
		return (MathModelInfo) DocumentTasks.pick(this, requester, VCDocument.VCDocumentType.MATHMODEL_DOC);
	}

	@Override
	public SimulationStatus runSimulation(SimulationInfo newSimInfo, int jobIndex) throws DataAccessException {
		return null;
	}

	@Override
	public void runSimulations(ClientSimManager clientSimManager, Simulation[] simulations) {
		// Passes an empty array, so only the submit task is dispatched.
		runSimulations(clientSimManager, simulations, new AsynchClientTask[0]);
	}

	/** Submits the simulations to the simulation server for the signed-in user, then runs the additional tasks. */
	@Override
	public void runSimulations(ClientSimManager clientSimManager, Simulation[] simulations,
			AsynchClientTask[] additionalTasks) {
		AsynchClientTask submitTask = new AsynchClientTask("Submitting simulations", 1) {
			@Override
			public void run(Hashtable<String, Object> hashTable) throws Exception {
				// Read inside the task, so the result reflects the connection when the task runs
				// rather than when the run was requested.
				DocumentManager documentManager = getDocumentManager();
				if (documentManager == null) {
					// Throwing here ends the task before anything is submitted.
					throw new DataAccessException("Sign in to run simulations on the server.");
				}
				// For each simulation, runOnServer records a new server submission and shows its
				// start-requested status in the run queue before submitting it.
				clientSimManager.runOnServer(clientServerManager.getSimulationServer(), documentManager.getUser(),
						simulations);
			}
		};
		// The submit task comes first, followed by the additional tasks in their order; for
		// example, two additional tasks give an array of three with the submit task at index 0.
		ClientTaskDispatcher.dispatch(clientSimManager.getComponent(), new Hashtable<>(),
				Stream.concat(Stream.of(submitTask), Arrays.stream(additionalTasks)).toArray(AsynchClientTask[]::new));
	}

	/** Stops the simulations' local runs, and their runs on the server while a user is signed in. */
	@Override
	public void stopSimulations(ClientSimManager clientSimManager, Simulation[] simulations) {
		AsynchClientTask stopTask = new AsynchClientTask("Stopping simulations", 1) {
			@Override
			public void run(Hashtable<String, Object> hashTable) throws Exception {
				DocumentManager documentManager = getDocumentManager();
				// With no document manager the user is null, and ClientSimManager.stop then stops
				// only the local runs, skipping the server.
				clientSimManager.stop(clientServerManager.getSimulationServer(),
						documentManager == null ? null : documentManager.getUser(), simulations);
			}
		};
		// The dispatch is tied to the simulation manager's window, as it is for submitting.
		ClientTaskDispatcher.dispatch(clientSimManager.getComponent(), new Hashtable<>(),
				new AsynchClientTask[] { stopTask });
	}

	@Override
	public SimulationStatus getServerSimulationStatus(SimulationInfo simulationInfo) {
		return null;
	}

	@Override
	public void showTestingFrameworkWindow() {
	}

	@Override
	public ServerInfo getServerInfo() {
		return null;
	}

	@Override
	public void reconnect(TopLevelWindowManager requester) {
	}

	@Override
	public boolean isApplet() {
		return false;
	}

	@Override
	public UserPreferences getUserPreferences() {
		return null;
	}

	@Override
	public void showComparisonResults(TopLevelWindowManager requester, XmlTreeDiff treeDiff, String oldModelName,
			String currentModelName) {
		// The comparison window opens over the requester's component and shows both model names.
		ComparisonWindow.show(requester.getComponent(), treeDiff, oldModelName, currentModelName);
	}

	@Override
	public XmlTreeDiff compareWithSaved(VCDocument doc) {
		return null;
	}

	@Override
	public XmlTreeDiff compareWithOther(VCDocumentInfo vcDocumentInfo1, VCDocumentInfo vcDocumentInfo2) {
		// The comparison of two saved documents is done by SavedDocumentRequests, using this
		// manager.
		return SavedDocumentRequests.compare(this, vcDocumentInfo1, vcDocumentInfo2);
	}

	@Override
	public DataViewerController getDataViewerController(OutputContext outputContext, Simulation sim, int jobIndex)
			throws DataAccessException {
		return null;
	}

	@Override
	public MergedDatasetViewerController getMergedDatasetViewerController(OutputContext outputContext,
			VCDataIdentifier vcdID, boolean enableROI) throws DataAccessException {
		return null;
	}

	@Override
	public AsynchMessageManager getAsynchMessageManager() {
		return null;
	}

	@Override
	public DataManager getDataManager(OutputContext outputContext, VCDataIdentifier vcDataIdentifier,
			boolean isForDifferentialDataOnly) throws DataAccessException {
		return null;
	}

	@Override
	public VtkManager getVtkManager(OutputContext outputContext, VCDataIdentifier vcDataIdentifier)
			throws DataAccessException {
		return null;
	}

	@Override
	public boolean isDifferentFromBlank(VCDocument.VCDocumentType docType, VCDocument doc) {
		return false;
	}

	@Override
	public void managerIDchanged(String oldID, String newID) {
	}

	@Override
	public boolean closeWindow(String windowID, boolean force) {
		return false;
	}

	@Override
	public void accessPermissions(Component requester, VCDocument doc) {
	}

	@Override
	public void changeGeometry(DocumentWindowManager topLevelWindowManager, SimulationContext simulationContext,
			Hashtable<String, Object> hashTable) {
	}

	@Override
	public void openPathway(DocumentWindowManager topLevelWindowManager,
			PathwayImportPanel.PathwayImportOption pathwayImportOption) {
	}

	@Override
	public TopLevelWindowManager.OpenModelInfoHolder[] getOpenDesktopDocumentInfos(
			boolean isForExportPublicationToTestingFramework) throws DataAccessException {
		return null;
	}

	@Override
	public void curateDocument(VCDocumentInfo vcDocumentInfo, int curateType, TopLevelWindowManager requester) {
		// Curation is handed to SavedDocumentRequests together with the curate type and the
		// requester.
		SavedDocumentRequests.curate(this, vcDocumentInfo, curateType, requester);
	}

	@Override
	public void showFieldDataWindow(FieldDataWindowManager.DataSymbolCallBack dsCB) {
	}

	@Override
	public void processComparisonResult(TMLPanel tmlPanel, TopLevelWindowManager requester) {
	}

	@Override
	public void startExport(OutputContext outputContext, Component requester, ExportSpecs exportSpecs) {
	}
}
