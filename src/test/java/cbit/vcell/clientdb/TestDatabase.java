package cbit.vcell.clientdb;

import cbit.vcell.biomodel.BioModel;
import cbit.vcell.client.server.ClientServerInfo;
import cbit.vcell.model.Model;
import cbit.vcell.model.ModelUnitSystem;
import cbit.vcell.xml.XmlHelper;

import java.nio.file.Path;

import org.calvotec.api.server.ClientServerManager;
import org.calvotec.api.server.ModelDatabaseServer;
import org.calvotec.util.document.BioModelChildSummary;
import org.calvotec.util.document.BioModelInfo;
import org.calvotec.util.document.KeyValue;
import org.calvotec.util.document.VCellSoftwareVersion;
import org.calvotec.util.document.Version;
import org.calvotec.util.document.VersionFlag;

/**
 * A model database in a test's folder, with users signed up through the client's own classes, and BioModel records
 * saved straight to the server.
 */
final class TestDatabase implements AutoCloseable {
	final ModelDatabaseServer server;

	TestDatabase(Path folder) {
		System.setProperty("vcell.database.folder", folder.toString());
		server = ModelDatabaseServer.load();
	}

	/** A new user, signed in. */
	ClientDocumentManager signUp(String name) throws Exception {
		ClientServerManager manager = new ClientServerManager();
		manager.signUp(ClientServerInfo.createLoginInfo(name, "pw-" + name));
		return manager.getDocumentManager();
	}

	/** Saves a one-application BioModel record for the manager's user, as a new model or a new version. */
	BioModelInfo save(ClientDocumentManager manager, String name, KeyValue basedOn) throws Exception {
		BioModelChildSummary summary = new BioModelChildSummary(new String[] { "app" },
				new BioModelChildSummary.MathType[] { BioModelChildSummary.MathType.Stochastic },
				new String[] { "cell" }, new int[] { 3 }, new String[][] { { "sim1", "sim2" } }, new String[] { "7" });
		Version request = new Version(basedOn, name, manager.getUser(), null, null, null, VersionFlag.Current, "about");
		BioModelInfo saved = (BioModelInfo) server.saveDocument(manager.getUser(),
				new BioModelInfo(request, summary, null, VCellSoftwareVersion.fromSystemProperty()),
				XmlHelper.toXML(new BioModel(name, new Model(ModelUnitSystem.createDefaultVCModelUnitSystem()))));
		manager.initAllDatabaseInfos();
		return saved;
	}

	/** The BioModels the manager lists that the test's users saved, leaving out the database's seed models. */
	static BioModelInfo[] testModels(DocumentManager manager) {
		return java.util.Arrays.stream(manager.getBioModelInfos())
				.filter(info -> java.util.Set.of("alice", "bob", "carol").contains(info.getVersion().getOwner().getName()))
				.toArray(BioModelInfo[]::new);
	}

	@Override
	public void close() {
		System.clearProperty("vcell.database.folder");
	}
}
