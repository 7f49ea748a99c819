/*
 * Declares one contract through which window managers ask the client for work. It covers
 * connecting to and logging out of the server, and the document lifecycle from creation through
 * opening, saving, export, comparison, curation and deletion. It also covers simulation runs and
 * their status, and access to data, visualization and export services. Most methods take the
 * requesting window manager or component as an argument. The listed-model context menu and the
 * Model Explorer window reach it through a window manager's getRequestManager.
 */
package cbit.vcell.client;

import cbit.vcell.client.data.DataViewerController;
import cbit.vcell.client.data.MergedDatasetViewerController;
import cbit.vcell.client.server.ClientServerInfo;
import cbit.vcell.client.server.UserPreferences;
import cbit.vcell.client.task.AsynchClientTask;
import cbit.vcell.clientdb.DocumentManager;
import cbit.vcell.export.server.ExportSpecs;
import cbit.vcell.mapping.SimulationContext;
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
import java.util.Hashtable;

import javax.swing.filechooser.FileFilter;

import org.calvotec.api.server.AsynchMessageManager;
import org.calvotec.api.server.ConnectionStatus;
import org.calvotec.util.DataAccessException;
import org.calvotec.util.document.BioModelInfo;
import org.calvotec.util.document.MathModelInfo;
import org.calvotec.util.document.VCDataIdentifier;
import org.calvotec.util.document.VCDocument;
import org.calvotec.util.document.VCDocumentInfo;
import org.calvotec.util.importer.PathwayImportPanel;

/**
 * The requests the client's window managers make: documents, simulations, data and the server connection.
 */
public interface RequestManager {

	void exitApplication();

	void connectToServer(TopLevelWindowManager topLevelWindowManager, ClientServerInfo clientServerInfo) throws Exception;

	void logOut(TopLevelWindowManager topLevelWindowManager);

	/**
	 * The listed-model menu calls this two-argument form only for the user's own documents that
	 * are neither archived nor published, since the Delete item is disabled otherwise. The
	 * overload below adds a bDeleteAllVersions flag.
	 */
	void deleteDocument(VCDocumentInfo vcDocumentInfo, TopLevelWindowManager requester);

	void deleteDocument(VCDocumentInfo vcDocumentInfo, TopLevelWindowManager requester, boolean bDeleteAllVersions);

	/**
	 * Both creation methods return arrays of AsynchClientTask rather than finishing the work, so
	 * the caller decides how the tasks run. createNewGeometryTasks also takes tasks to place first
	 * and an owPrompt string.
	 */
	AsynchClientTask[] newDocument(TopLevelWindowManager requester, VCDocument.DocumentCreationInfo documentCreationInfo);
	AsynchClientTask[] createNewGeometryTasks(TopLevelWindowManager requester, VCDocument.DocumentCreationInfo documentCreationInfo, AsynchClientTask [] introTasks, String owPrompt);

	/**
	 * The Model Explorer's openModel passes true for bForceNewWindow.
	 */
	void openDocument(VCDocumentInfo vcDocumentInfo, TopLevelWindowManager requester, boolean bForceNewWindow);

	void openDocument(VCDocument.VCDocumentType documentType, DocumentWindowManager requester);

	void saveDocument(DocumentWindowManager topLevelWindowManager, boolean saveAs);

	void saveDocumentAsNew(DocumentWindowManager topLevelWindowManager);

	void revertToSaved(DocumentWindowManager topLevelWindowManager);

	void exportDocumentOfferingSave(DocumentWindowManager topLevelWindowManager);

	void exportDocument(TopLevelWindowManager topLevelWindowManager, FileFilter fileFilter);

	void createMathModelFromApplication(BioModelWindowManager bioModelWindowManager, String exportKey, SimulationContext appSimContext);

	void createBioModelFromApplication(BioModelWindowManager bioModelWindowManager, String exportKey, SimulationContext appSimContext);

	BioModelInfo selectBioModelInfo(TopLevelWindowManager requester);

	MathModelInfo selectMathModelInfo(TopLevelWindowManager requester);

	/**
	 * Unlike the other simulation calls, this takes a single SimulationInfo with a job index,
	 * returns the resulting status, and may throw DataAccessException.
	 */
	SimulationStatus runSimulation(SimulationInfo newSimInfo, int jobIndex) throws DataAccessException;

	void runSimulations(final ClientSimManager clientSimManager, final Simulation[] simulations);

	void runSimulations(final ClientSimManager clientSimManager, final Simulation[] simulations, final AsynchClientTask[] additionalTasks);

	void stopSimulations(final ClientSimManager clientSimManager, final Simulation[] simulations);

	SimulationStatus getServerSimulationStatus(SimulationInfo simulationInfo);

	void showTestingFrameworkWindow();

	ClientServerInfo getClientServerInfo();

	ServerInfo getServerInfo(); 

	ConnectionStatus getConnectionStatus();

	void reconnect(TopLevelWindowManager requester);

	boolean isApplet();

	UserPreferences getUserPreferences();

	/**
	 * compareWithSaved and compareWithOther each produce an XmlTreeDiff. This method takes such a
	 * diff together with the old and current model names.
	 */
	void showComparisonResults(TopLevelWindowManager requester, XmlTreeDiff treeDiff, String oldModelName, String currentModelName);

	XmlTreeDiff compareWithSaved(VCDocument doc);

	XmlTreeDiff compareWithOther(VCDocumentInfo vcDocumentInfo1, VCDocumentInfo vcDocumentInfo2);

	DataViewerController getDataViewerController(OutputContext outputContext, Simulation sim, int jobIndex) throws DataAccessException;

	MergedDatasetViewerController getMergedDatasetViewerController(OutputContext outputContext, VCDataIdentifier vcdID, boolean enableROI) throws DataAccessException;

	/**
	 * Callers check the result for null. With no manager, the listed-model menu treats every model
	 * as not the user's own and finds no other editions, so it disables the ownership actions and
	 * the edition comparisons.
	 */
	DocumentManager getDocumentManager();

	AsynchMessageManager getAsynchMessageManager();

	void updateStatusNow();
	
	DataManager getDataManager(OutputContext outputContext, VCDataIdentifier vcDataIdentifier, boolean isForDifferentialDataOnly) throws DataAccessException;

	VtkManager getVtkManager(OutputContext outputContext, VCDataIdentifier vcDataIdentifier) throws DataAccessException;

	boolean isDifferentFromBlank(VCDocument.VCDocumentType docType, VCDocument doc);

	void managerIDchanged(String oldID, String newID);

	boolean closeWindow(String windowID, boolean force);

	void accessPermissions(Component requester, VCDocument doc);

	void changeGeometry(DocumentWindowManager topLevelWindowManager, SimulationContext simulationContext, Hashtable<String, Object> hashTable);

	void openPathway(DocumentWindowManager topLevelWindowManager, PathwayImportPanel.PathwayImportOption pathwayImportOption);

	TopLevelWindowManager.OpenModelInfoHolder[] getOpenDesktopDocumentInfos(boolean isForExportPublicationToTestingFramework) throws DataAccessException;
	/**
	 * The listed-model menu passes curateType 0 from its Archive item and 1 from its Publish item.
	 * Both are enabled only for the user's own documents. Archive is also disabled once the
	 * document is archived or published.
	 */
	void curateDocument(VCDocumentInfo vcDocumentInfo, int curateType, TopLevelWindowManager requester);
	void showFieldDataWindow(FieldDataWindowManager.DataSymbolCallBack dsCB);
	void processComparisonResult(TMLPanel tmlPanel, TopLevelWindowManager requester);

	void startExport(OutputContext outputContext, Component requester, ExportSpecs exportSpecs);
}
