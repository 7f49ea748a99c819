package cbit.vcell.clientdb;

import cbit.vcell.biomodel.BioModel;
import cbit.vcell.geometry.Geometry;
import cbit.vcell.geometry.GeometryInfo;
import cbit.vcell.mathmodel.MathModel;
import cbit.vcell.xml.XmlHelper;
import cbit.vcell.xml.XmlParseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.calvotec.api.server.ModelDatabaseServer;
import org.calvotec.util.DataAccessException;
import org.calvotec.util.document.BioModelInfo;
import org.calvotec.util.document.GroupAccess;
import org.calvotec.util.document.KeyValue;
import org.calvotec.util.document.MathModelInfo;
import org.calvotec.util.document.User;
import org.calvotec.util.document.VCDocument;
import org.calvotec.util.document.VCDocument.VCDocumentType;
import org.calvotec.util.document.VCDocumentInfo;
import org.calvotec.util.document.VCellSoftwareVersion;
import org.calvotec.util.document.Version;
import org.calvotec.util.document.VersionFlag;

/**
 * The signed-in user's {@link DocumentManager}, talking to the {@link ModelDatabaseServer}. It keeps the catalogue
 * of records in memory, so its getters answer at once on any thread, keeps it up to date with every change it makes
 * (save, delete, archive, publish, permissions), and tells its listeners after each. {@link #initAllDatabaseInfos()}
 * reads the whole catalogue again. Documents go to and from the server as VCML through {@link XmlHelper}.
 */
public class ClientDocumentManager implements DocumentManager {
	private static final Logger lg = LogManager.getLogger(ClientDocumentManager.class);

	private final ModelDatabaseServer server;
	private final User user;
	private final List<DatabaseListener> listeners = new CopyOnWriteArrayList<>();

	// Each replaced whole under the manager's lock, never changed in place, so readers need no lock
	private volatile BioModelInfo[] bioModelInfos = new BioModelInfo[0];
	private volatile MathModelInfo[] mathModelInfos = new MathModelInfo[0];
	private volatile GeometryInfo[] geometryInfos = new GeometryInfo[0];

	public ClientDocumentManager(ModelDatabaseServer server, User user) {
		this.server = server;
		this.user = user;
	}

	/** Reads the whole catalogue from the server again and tells the listeners. */
	public void initAllDatabaseInfos() throws DataAccessException {
		synchronized (this) {
			bioModelInfos = copy(server.getDocumentInfos(user, VCDocumentType.BIOMODEL_DOC), BioModelInfo[].class);
			mathModelInfos = copy(server.getDocumentInfos(user, VCDocumentType.MATHMODEL_DOC), MathModelInfo[].class);
			geometryInfos = copy(server.getDocumentInfos(user, VCDocumentType.GEOMETRY_DOC), GeometryInfo[].class);
		}
		fire(listener -> listener.databaseRefresh(new DatabaseEvent(this)));
	}

	@Override
	public void addDatabaseListener(DatabaseListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeDatabaseListener(DatabaseListener listener) {
		listeners.remove(listener);
	}

	@Override
	public User getUser() {
		return user;
	}

	@Override
	public BioModelInfo[] getBioModelInfos() {
		return bioModelInfos;
	}

	@Override
	public MathModelInfo[] getMathModelInfos() {
		return mathModelInfos;
	}

	@Override
	public GeometryInfo[] getGeometryInfos() {
		return geometryInfos;
	}

	@Override
	public BioModelInfo getBioModelInfo(KeyValue versionKey) {
		return (BioModelInfo) find(VCDocumentType.BIOMODEL_DOC, versionKey);
	}

	@Override
	public BioModel getBioModel(BioModelInfo info) throws DataAccessException {
		return (BioModel) getDocument(info);
	}

	/** The saved document of any kind, read from its VCML, carrying the record's version. */
	public VCDocument getDocument(VCDocumentInfo info) throws DataAccessException {
		VCDocument document = fromXML(server.getDocumentXML(user, info));
		// The record, not the text, is what the server keeps up to date (key, flag, permissions)
		document.setVersion(info.getVersion());
		return document;
	}

	@Override
	public boolean isChanged(VCDocument document) throws DataAccessException {
		Version version = document.getVersion();
		if (null == version) {
			return true;
		}
		VCDocumentInfo saved = find(document.getDocumentType(), version.getVersionKey());
		if (null == saved) {
			throw new DataAccessException("The saved version of " + document.getName() + " is not in the database");
		}
		VCDocument savedDocument = fromXML(server.getDocumentXML(user, saved));
		// Compared under one version record, so only the contents count
		savedDocument.setVersion(version);
		return !XmlHelper.toXML(savedDocument).equals(XmlHelper.toXML(document));
	}

	/**
	 * Saves the document as a new version of the model it was read as, or as a new model when it was never saved,
	 * and gives the document the saved version.
	 *
	 * @return the saved record
	 */
	public VCDocumentInfo save(VCDocument document) throws DataAccessException {
		Version basedOn = document.getVersion();
		return save(document, null == basedOn ? null : basedOn.getVersionKey());
	}

	/**
	 * Saves the document under a new name as a new model of the user's, and gives the document the new name and
	 * the saved version.
	 *
	 * @return the saved record
	 */
	public VCDocumentInfo saveAsNew(VCDocument document, String newName) throws DataAccessException {
		String oldName = document.getName();
		document.setName(newName);
		try {
			return save(document, null);
		} catch (DataAccessException | RuntimeException e) {
			document.setName(oldName);
			throw e;
		}
	}

	private VCDocumentInfo save(VCDocument document, KeyValue basedOnKey) throws DataAccessException {
		Version request = new Version(basedOnKey, document.getName(), user, null, null, null, VersionFlag.Current,
				document.getDescription());
		VCDocumentInfo saved = server.saveDocument(user, createRecord(document, request), XmlHelper.toXML(document));
		document.setVersion(saved.getVersion());
		synchronized (this) {
			replace(null, saved);
		}
		lg.info("Saved {} as version {}", saved.getVersion().getName(), saved.getVersion().getVersionKey());
		fire(listener -> listener.databaseInsert(new DatabaseEvent(this)));
		return saved;
	}

	/**
	 * The record the server lists a saved document by: the given version, the document's summary (a BioModel's
	 * applications, a MathModel's math, a Geometry's dimension, extent and origin) and this client's version.
	 */
	public static VCDocumentInfo createRecord(VCDocument document, Version version) {
		VCellSoftwareVersion softwareVersion = VCellSoftwareVersion.fromSystemProperty();
		if (document instanceof BioModel bioModel) {
			return new BioModelInfo(version, bioModel.createBioModelChildSummary(), null, softwareVersion);
		}
		if (document instanceof MathModel mathModel) {
			return new MathModelInfo(version, mathModel.createMathModelChildSummary(), null, softwareVersion);
		}
		Geometry geometry = (Geometry) document;
		return new GeometryInfo(version, geometry.getDimension(), geometry.getExtent(), geometry.getOrigin(), null,
				null, softwareVersion);
	}

	/** Deletes the saved version (the user's own, neither archived nor published). */
	public void delete(VCDocumentInfo info) throws DataAccessException {
		server.deleteDocument(user, info);
		synchronized (this) {
			replace(info, null);
		}
		fire(listener -> listener.databaseDelete(new DatabaseEvent(this)));
	}

	/** Archives the saved version, which then can no longer be deleted. */
	public <T extends VCDocumentInfo> T archive(T info) throws DataAccessException {
		return update(info, server.setFlag(user, info, VersionFlag.Archived));
	}

	/** Publishes the saved version, which makes it public and keeps it from being deleted or made private. */
	public <T extends VCDocumentInfo> T publish(T info) throws DataAccessException {
		return update(info, server.setFlag(user, info, VersionFlag.Published));
	}

	/**
	 * Sets who may read the saved version: everyone ({@link GroupAccess#GROUPACCESS_ALL}), only the owner
	 * ({@link GroupAccess#GROUPACCESS_NONE}), or the users a {@code GroupAccessSome} names.
	 */
	public <T extends VCDocumentInfo> T setGroupAccess(T info, GroupAccess groupAccess) throws DataAccessException {
		return update(info, server.setGroupAccess(user, info, groupAccess));
	}

	/** The server answers a record of the kind it was given. */
	@SuppressWarnings("unchecked")
	private <T extends VCDocumentInfo> T update(T oldInfo, VCDocumentInfo newInfo) {
		synchronized (this) {
			replace(oldInfo, newInfo);
		}
		fire(listener -> listener.databaseUpdate(new DatabaseEvent(this)));
		return (T) newInfo;
	}

	/** Takes the old record out of its catalogue and puts the new one in; either may be null. */
	private void replace(VCDocumentInfo oldInfo, VCDocumentInfo newInfo) {
		VCDocumentInfo kind = null == newInfo ? oldInfo : newInfo;
		if (kind instanceof BioModelInfo) {
			bioModelInfos = replaced(bioModelInfos, oldInfo, newInfo, BioModelInfo[].class);
		} else if (kind instanceof MathModelInfo) {
			mathModelInfos = replaced(mathModelInfos, oldInfo, newInfo, MathModelInfo[].class);
		} else {
			geometryInfos = replaced(geometryInfos, oldInfo, newInfo, GeometryInfo[].class);
		}
	}

	private static <T extends VCDocumentInfo> T[] replaced(T[] infos, VCDocumentInfo oldInfo, VCDocumentInfo newInfo,
			Class<T[]> type) {
		List<VCDocumentInfo> list = new ArrayList<>(Arrays.asList(infos));
		// Records are equal by kind and version key, so this also drops a stale copy of the new record
		list.removeIf(info -> info.equals(oldInfo) || info.equals(newInfo));
		if (null != newInfo) {
			list.add(newInfo);
		}
		return copy(list.toArray(new VCDocumentInfo[0]), type);
	}

	private static <T> T[] copy(VCDocumentInfo[] infos, Class<T[]> type) {
		return Arrays.copyOf(infos, infos.length, type);
	}

	private VCDocumentInfo find(VCDocumentType documentType, KeyValue versionKey) {
		VCDocumentInfo[] infos = switch (documentType) {
			case BIOMODEL_DOC -> bioModelInfos;
			case MATHMODEL_DOC -> mathModelInfos;
			case GEOMETRY_DOC -> geometryInfos;
		};
		for (VCDocumentInfo info : infos) {
			if (info.getVersion().getVersionKey().equals(versionKey)) {
				return info;
			}
		}
		return null;
	}

	private static VCDocument fromXML(String xml) throws DataAccessException {
		try {
			return XmlHelper.fromXML(xml);
		} catch (XmlParseException e) {
			throw new DataAccessException("The saved document could not be read: " + e.getMessage(), e);
		}
	}

	private void fire(Consumer<DatabaseListener> event) {
		for (DatabaseListener listener : listeners) {
			event.accept(listener);
		}
	}
}
