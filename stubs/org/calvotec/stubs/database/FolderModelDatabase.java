package org.calvotec.stubs.database;

import cbit.vcell.clientdb.ClientDocumentManager;
import cbit.vcell.geometry.GeometryInfo;
import cbit.vcell.xml.XmlHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.calvotec.api.server.ModelDatabaseServer;
import org.calvotec.util.DataAccessException;
import org.calvotec.util.Extent;
import org.calvotec.util.Origin;
import org.calvotec.util.document.BioModelChildSummary;
import org.calvotec.util.document.BioModelInfo;
import org.calvotec.util.document.GroupAccess;
import org.calvotec.util.document.GroupAccessSome;
import org.calvotec.util.document.KeyValue;
import org.calvotec.util.document.MathModelChildSummary;
import org.calvotec.util.document.MathModelInfo;
import org.calvotec.util.document.PublicationInfo;
import org.calvotec.util.document.User;
import org.calvotec.util.document.VCDocument;
import org.calvotec.util.document.VCDocument.VCDocumentType;
import org.calvotec.util.document.VCDocumentInfo;
import org.calvotec.util.document.VCellSoftwareVersion;
import org.calvotec.util.document.Version;
import org.calvotec.util.document.VersionFlag;

/**
 * Stand-in for the model database and sign-in server, which cannot be reached here. It keeps everything in a folder
 * named by the system property {@value #FOLDER_PROPERTY} (by default {@code .vcell/modeldb} under the user's home):
 * {@code users.properties} (each user's key and password hash; the guest account has none and takes any password),
 * {@code sequence.txt} (the last key given), and per document kind a folder of {@code KEY.vcml} (the document's
 * VCML) beside {@code KEY.properties} (its record: name, owner, date, branch, permissions, flag, annotation,
 * publications and summary). A new folder starts with the guest account and the seed documents listed in
 * {@code seeds/index.txt} beside this class. The server's software version is the system property
 * {@value #SERVER_VERSION_PROPERTY}, by default the client's.
 */
public class FolderModelDatabase implements ModelDatabaseServer {
	private static final Logger lg = LogManager.getLogger(FolderModelDatabase.class);

	public static final String FOLDER_PROPERTY = "vcell.database.folder";
	public static final String SERVER_VERSION_PROPERTY = "vcell.server.softwareVersion";

	/** One lock for every instance, since they may share a folder. */
	private static final Object LOCK = new Object();

	private final Path root;

	public FolderModelDatabase() {
		root = Path.of(System.getProperty(FOLDER_PROPERTY,
				Path.of(System.getProperty("user.home"), ".vcell", "modeldb").toString()));
		synchronized (LOCK) {
			try {
				if (Files.notExists(users())) {
					create();
				}
			} catch (IOException | DataAccessException e) {
				throw new IllegalStateException("The model database folder " + root + " could not be made", e);
			}
		}
	}

	@Override
	public VCellSoftwareVersion getServerSoftwareVersion() {
		String version = System.getProperty(SERVER_VERSION_PROPERTY);
		return null == version ? VCellSoftwareVersion.fromSystemProperty() : new VCellSoftwareVersion(version);
	}

	@Override
	public User logIn(String userName, String password) throws DataAccessException {
		synchronized (LOCK) {
			String[] account = account(userName);
			if (null == account) {
				throw new DataAccessException("There is no user " + userName);
			}
			if (!account[1].isEmpty() && !account[1].equals(hash(userName, password))) {
				throw new DataAccessException("Wrong password for " + userName);
			}
			return new User(userName, new KeyValue(account[0]));
		}
	}

	@Override
	public User signUp(String userName, String password) throws DataAccessException {
		if (null == userName || !userName.matches("\\w+")) {
			throw new DataAccessException("A user name is letters, digits and underscores");
		}
		if (null == password || password.isEmpty()) {
			throw new DataAccessException("The password is empty");
		}
		synchronized (LOCK) {
			Properties users = read(users());
			if (users.stringPropertyNames().stream().anyMatch(userName::equalsIgnoreCase)) {
				throw new DataAccessException("The user name " + userName + " is taken");
			}
			return addUser(users, userName, hash(userName, password));
		}
	}

	@Override
	public VCDocumentInfo[] getDocumentInfos(User user, VCDocumentType documentType) throws DataAccessException {
		synchronized (LOCK) {
			checkUser(user);
			List<VCDocumentInfo> infos = new ArrayList<>();
			for (Properties record : records(documentType)) {
				if (mayRead(user, record)) {
					infos.add(toInfo(documentType, record));
				}
			}
			return infos.toArray(new VCDocumentInfo[0]);
		}
	}

	@Override
	public String getDocumentXML(User user, VCDocumentInfo info) throws DataAccessException {
		synchronized (LOCK) {
			checkUser(user);
			VCDocumentType documentType = typeOf(info);
			Properties record = record(documentType, info.getVersion().getVersionKey());
			if (!mayRead(user, record)) {
				throw new DataAccessException(info.getVersion().getName() + " is not shared with " + user.getName());
			}
			return readString(file(documentType, info.getVersion().getVersionKey(), ".vcml"));
		}
	}

	@Override
	public VCDocumentInfo saveDocument(User user, VCDocumentInfo record, String xml) throws DataAccessException {
		synchronized (LOCK) {
			checkUser(user);
			if (User.isGuest(user.getName())) {
				throw new DataAccessException("A guest cannot save to the database: sign up to save");
			}
			VCDocumentType documentType = typeOf(record);
			Properties saved = toProperties(record);
			KeyValue basedOnKey = record.getVersion().getVersionKey();
			String key = nextKey();
			long date = System.currentTimeMillis();
			if (null == basedOnKey) {
				saved.setProperty("branch", key);
				saved.setProperty("access", "none");
			} else {
				Properties basedOn = record(documentType, basedOnKey);
				checkOwner(user, basedOn, "save a new version of");
				saved.setProperty("branch", basedOn.getProperty("branch"));
				copyAccess(basedOn, saved);
				// Later than every version of the model, so the newest save is the latest version
				for (Properties version : records(documentType)) {
					if (version.getProperty("branch").equals(basedOn.getProperty("branch"))) {
						date = Math.max(date, Long.parseLong(version.getProperty("date")) + 1);
					}
				}
			}
			saved.setProperty("key", key);
			saved.setProperty("owner", user.getName());
			saved.setProperty("ownerKey", user.getID().toString());
			saved.setProperty("date", Long.toString(date));
			saved.setProperty("flag", VersionFlag.Current.name());
			write(documentType, saved, xml);
			return toInfo(documentType, saved);
		}
	}

	@Override
	public void deleteDocument(User user, VCDocumentInfo info) throws DataAccessException {
		synchronized (LOCK) {
			checkUser(user);
			VCDocumentType documentType = typeOf(info);
			KeyValue key = info.getVersion().getVersionKey();
			Properties record = record(documentType, key);
			checkOwner(user, record, "delete");
			if (!VersionFlag.Current.name().equals(record.getProperty("flag"))) {
				throw new DataAccessException("An archived or published version cannot be deleted");
			}
			try {
				Files.delete(file(documentType, key, ".properties"));
				Files.delete(file(documentType, key, ".vcml"));
			} catch (IOException e) {
				throw new DataAccessException("Could not delete " + info.getVersion().getName(), e);
			}
		}
	}

	@Override
	public VCDocumentInfo setFlag(User user, VCDocumentInfo info, VersionFlag flag) throws DataAccessException {
		synchronized (LOCK) {
			checkUser(user);
			VCDocumentType documentType = typeOf(info);
			Properties record = record(documentType, info.getVersion().getVersionKey());
			checkOwner(user, record, "curate");
			if (VersionFlag.Archived == flag && VersionFlag.Published.name().equals(record.getProperty("flag"))) {
				throw new DataAccessException("A published version cannot be archived");
			}
			record.setProperty("flag", flag.name());
			if (VersionFlag.Published == flag) {
				// Published versions are for everyone to read
				record.setProperty("access", "all");
				removeList(record, "member");
			}
			write(documentType, record, null);
			return toInfo(documentType, record);
		}
	}

	@Override
	public VCDocumentInfo setGroupAccess(User user, VCDocumentInfo info, GroupAccess groupAccess)
			throws DataAccessException {
		synchronized (LOCK) {
			checkUser(user);
			VCDocumentType documentType = typeOf(info);
			Properties record = record(documentType, info.getVersion().getVersionKey());
			checkOwner(user, record, "change the permissions of");
			if (VersionFlag.Published.name().equals(record.getProperty("flag"))) {
				throw new DataAccessException("A published version stays public");
			}
			removeList(record, "member");
			if (groupAccess instanceof GroupAccessSome some && some.getNormalGroupMembers().length > 0) {
				List<String> members = new ArrayList<>();
				for (User member : some.getNormalGroupMembers()) {
					if (null == account(member.getName())) {
						throw new DataAccessException("There is no user " + member.getName());
					}
					members.add(member.getName());
				}
				record.setProperty("access", nextKey());
				putList(record, "member", members.toArray(new String[0]));
			} else {
				record.setProperty("access",
						0 == GroupAccess.GROUPACCESS_ALL.compareTo(groupAccess.getGroupid()) ? "all" : "none");
			}
			write(documentType, record, null);
			return toInfo(documentType, record);
		}
	}

	// ---------------- users ----------------

	private Path users() {
		return root.resolve("users.properties");
	}

	/** The user's key and password hash (empty for the guest), or null for no such user. */
	private String[] account(String userName) throws DataAccessException {
		String account = null == userName ? null : read(users()).getProperty(userName);
		return null == account ? null : account.split(" ", -1);
	}

	private User addUser(Properties users, String userName, String hash) throws DataAccessException {
		String key = nextKey();
		users.setProperty(userName, key + " " + hash);
		write(users(), users);
		return new User(userName, new KeyValue(key));
	}

	private void checkUser(User user) throws DataAccessException {
		String[] account = account(user.getName());
		if (null == account || !new KeyValue(account[0]).equals(user.getID())) {
			throw new DataAccessException("Not signed in as " + user.getName());
		}
	}

	private static void checkOwner(User user, Properties record, String doing) throws DataAccessException {
		if (!owner(record).compareEqual(user)) {
			throw new DataAccessException("Only its owner may " + doing + " " + record.getProperty("name"));
		}
	}

	private static String hash(String userName, String password) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
					.digest((userName + ":" + password).getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------- records ----------------

	private static boolean mayRead(User user, Properties record) {
		String access = record.getProperty("access");
		return owner(record).compareEqual(user) || "all".equals(access)
				|| List.of(getList(record, "member")).contains(user.getName());
	}

	private static User owner(Properties record) {
		return new User(record.getProperty("owner"), new KeyValue(record.getProperty("ownerKey")));
	}

	private static VCDocumentType typeOf(VCDocumentInfo info) {
		return info instanceof BioModelInfo ? VCDocumentType.BIOMODEL_DOC
				: info instanceof MathModelInfo ? VCDocumentType.MATHMODEL_DOC : VCDocumentType.GEOMETRY_DOC;
	}

	private Path file(VCDocumentType documentType, Object key, String extension) {
		return root.resolve(documentType.name()).resolve(key + extension);
	}

	private Properties record(VCDocumentType documentType, KeyValue key) throws DataAccessException {
		Path file = file(documentType, key, ".properties");
		if (null == key || Files.notExists(file)) {
			throw new DataAccessException("There is no saved version " + key);
		}
		return read(file);
	}

	private List<Properties> records(VCDocumentType documentType) throws DataAccessException {
		List<Properties> records = new ArrayList<>();
		try (Stream<Path> files = Files.list(root.resolve(documentType.name()))) {
			for (Path file : files.filter(f -> f.toString().endsWith(".properties")).toList()) {
				records.add(read(file));
			}
		} catch (IOException e) {
			throw new DataAccessException("Could not list the saved documents", e);
		}
		return records;
	}

	/** Writes the record, and the VCML beside it unless that is null. */
	private void write(VCDocumentType documentType, Properties record, String xml) throws DataAccessException {
		String key = record.getProperty("key");
		if (null != xml) {
			try {
				Files.writeString(file(documentType, key, ".vcml"), xml);
			} catch (IOException e) {
				throw new DataAccessException("Could not save " + record.getProperty("name"), e);
			}
		}
		write(file(documentType, key, ".properties"), record);
	}

	private static void copyAccess(Properties from, Properties to) {
		to.setProperty("access", from.getProperty("access"));
		putList(to, "member", getList(from, "member"));
	}

	/** The record's properties: its version and publications, and the summary of its kind. */
	private static Properties toProperties(VCDocumentInfo info) {
		Properties record = new Properties();
		Version version = info.getVersion();
		record.setProperty("name", version.getName());
		record.setProperty("annotation", null == version.getAnnot() ? "" : version.getAnnot());
		if (null != info.getSoftwareVersion()) {
			record.setProperty("softwareVersion", info.getSoftwareVersion().getSoftwareVersionString());
		}
		PublicationInfo[] publications = null == info.getPublicationInfos() ? new PublicationInfo[0]
				: info.getPublicationInfos();
		record.setProperty("publication.count", Integer.toString(publications.length));
		for (int i = 0; i < publications.length; i++) {
			PublicationInfo publication = publications[i];
			String prefix = "publication." + i + ".";
			putString(record, prefix + "key",
					null == publication.getPublicationKey() ? null : publication.getPublicationKey().toString());
			putList(record, prefix + "author", publication.getAuthors());
			putString(record, prefix + "title", publication.getTitle());
			putString(record, prefix + "citation", publication.getCitation());
			putString(record, prefix + "pubmedid", publication.getPubmedid());
			putString(record, prefix + "doi", publication.getDoi());
			putString(record, prefix + "url", publication.getUrl());
			if (null != publication.getPubDate()) {
				record.setProperty(prefix + "date", Long.toString(publication.getPubDate().getTime()));
			}
		}
		if (info instanceof BioModelInfo bioModelInfo && null != bioModelInfo.getBioModelChildSummary()) {
			BioModelChildSummary summary = bioModelInfo.getBioModelChildSummary();
			String[] names = summary.getSimulationContextNames();
			record.setProperty("app.count", Integer.toString(names.length));
			for (int i = 0; i < names.length; i++) {
				String prefix = "app." + i + ".";
				record.setProperty(prefix + "name", names[i]);
				record.setProperty(prefix + "type", summary.getAppTypes()[i].name());
				putString(record, prefix + "geometry", summary.getGeometryNames()[i]);
				record.setProperty(prefix + "dimension", Integer.toString(summary.getGeometryDimensions()[i]));
				putList(record, prefix + "simulation", summary.getSimulationNames(names[i]));
			}
			putList(record, "simKey", summary.getSimKeys());
		} else if (info instanceof MathModelInfo mathModelInfo && null != mathModelInfo.getMathModelChildSummary()) {
			MathModelChildSummary summary = mathModelInfo.getMathModelChildSummary();
			record.setProperty("math.type", summary.getModelType().name());
			putString(record, "math.geometry", summary.getGeometryName());
			record.setProperty("math.dimension", Integer.toString(summary.getGeometryDimension()));
			putList(record, "math.simulation", summary.getSimulationNames());
		} else if (info instanceof GeometryInfo geometryInfo) {
			record.setProperty("dimension", Integer.toString(geometryInfo.getDimension()));
			Extent extent = geometryInfo.getExtent();
			Origin origin = geometryInfo.getOrigin();
			record.setProperty("extent", extent.x() + " " + extent.y() + " " + extent.z());
			record.setProperty("origin", origin.x() + " " + origin.y() + " " + origin.z());
			putString(record, "imageRef", null == geometryInfo.getImageRef() ? null : geometryInfo.getImageRef().toString());
		}
		return record;
	}

	private static VCDocumentInfo toInfo(VCDocumentType documentType, Properties record) {
		String access = record.getProperty("access");
		String[] members = getList(record, "member");
		GroupAccess groupAccess = "all".equals(access) ? new GroupAccess(GroupAccess.GROUPACCESS_ALL)
				: "none".equals(access) ? new GroupAccess(GroupAccess.GROUPACCESS_NONE)
				: new GroupAccessSome(new BigDecimal(access),
						Stream.of(members).map(name -> new User(name, null)).toArray(User[]::new));
		Version version = new Version(new KeyValue(record.getProperty("key")), record.getProperty("name"),
				owner(record), groupAccess, new BigDecimal(record.getProperty("branch")),
				new Date(Long.parseLong(record.getProperty("date"))), VersionFlag.valueOf(record.getProperty("flag")),
				record.getProperty("annotation"));
		PublicationInfo[] publications = new PublicationInfo[Integer.parseInt(record.getProperty("publication.count", "0"))];
		for (int i = 0; i < publications.length; i++) {
			String prefix = "publication." + i + ".";
			String date = record.getProperty(prefix + "date");
			String key = record.getProperty(prefix + "key");
			publications[i] = new PublicationInfo(null == key ? null : new KeyValue(key),
					record.getProperty(prefix + "title"), getList(record, prefix + "author"),
					record.getProperty(prefix + "citation"), record.getProperty(prefix + "pubmedid"),
					record.getProperty(prefix + "doi"), record.getProperty(prefix + "url"),
					null == date ? null : new Date(Long.parseLong(date)));
		}
		String software = record.getProperty("softwareVersion");
		VCellSoftwareVersion softwareVersion = null == software ? null : new VCellSoftwareVersion(software);
		return switch (documentType) {
			case BIOMODEL_DOC -> new BioModelInfo(version, bioModelChildSummary(record), publications, softwareVersion);
			case MATHMODEL_DOC -> new MathModelInfo(version, null == record.getProperty("math.type") ? null
					: new MathModelChildSummary(BioModelChildSummary.MathType.valueOf(record.getProperty("math.type")),
							record.getProperty("math.geometry"), Integer.parseInt(record.getProperty("math.dimension")),
							getList(record, "math.simulation")), publications, softwareVersion);
			case GEOMETRY_DOC -> {
				double[] extent = numbers(record.getProperty("extent"));
				double[] origin = numbers(record.getProperty("origin"));
				String imageRef = record.getProperty("imageRef");
				yield new GeometryInfo(version, Integer.parseInt(record.getProperty("dimension")),
						new Extent(extent[0], extent[1], extent[2]), new Origin(origin[0], origin[1], origin[2]),
						null == imageRef ? null : new KeyValue(imageRef), publications, softwareVersion);
			}
		};
	}

	private static BioModelChildSummary bioModelChildSummary(Properties record) {
		String count = record.getProperty("app.count");
		if (null == count) {
			return null;
		}
		int apps = Integer.parseInt(count);
		String[] names = new String[apps];
		BioModelChildSummary.MathType[] types = new BioModelChildSummary.MathType[apps];
		String[] geometries = new String[apps];
		int[] dimensions = new int[apps];
		String[][] simulations = new String[apps][];
		for (int i = 0; i < apps; i++) {
			String prefix = "app." + i + ".";
			names[i] = record.getProperty(prefix + "name");
			types[i] = BioModelChildSummary.MathType.valueOf(record.getProperty(prefix + "type"));
			geometries[i] = record.getProperty(prefix + "geometry");
			dimensions[i] = Integer.parseInt(record.getProperty(prefix + "dimension"));
			simulations[i] = getList(record, prefix + "simulation");
		}
		return new BioModelChildSummary(names, types, geometries, dimensions, simulations, getList(record, "simKey"));
	}

	private static double[] numbers(String text) {
		return Stream.of(text.split(" ")).mapToDouble(Double::parseDouble).toArray();
	}

	private static void putString(Properties record, String key, String value) {
		if (null != value) {
			record.setProperty(key, value);
		}
	}

	private static void putList(Properties record, String prefix, String[] values) {
		String[] list = null == values ? new String[0] : values;
		record.setProperty(prefix + ".count", Integer.toString(list.length));
		for (int i = 0; i < list.length; i++) {
			record.setProperty(prefix + "." + i, list[i]);
		}
	}

	private static String[] getList(Properties record, String prefix) {
		String[] list = new String[Integer.parseInt(record.getProperty(prefix + ".count", "0"))];
		for (int i = 0; i < list.length; i++) {
			list[i] = record.getProperty(prefix + "." + i);
		}
		return list;
	}

	private static void removeList(Properties record, String prefix) {
		record.stringPropertyNames().stream().filter(name -> name.startsWith(prefix + ".")).forEach(record::remove);
	}

	// ---------------- the folder ----------------

	private String nextKey() throws DataAccessException {
		Path sequence = root.resolve("sequence.txt");
		try {
			long key = Long.parseLong(readString(sequence).strip()) + 1;
			Files.writeString(sequence, Long.toString(key));
			return Long.toString(key);
		} catch (IOException e) {
			throw new DataAccessException("Could not make a new key", e);
		}
	}

	/** Makes the folder with the guest account and the seed documents. */
	private void create() throws IOException, DataAccessException {
		for (VCDocumentType documentType : VCDocumentType.values()) {
			Files.createDirectories(root.resolve(documentType.name()));
		}
		Files.writeString(root.resolve("sequence.txt"), "0");
		Properties users = new Properties();
		addUser(users, User.GUEST_NAME, "");
		try (InputStream index = FolderModelDatabase.class.getResourceAsStream("seeds/index.txt")) {
			if (null == index) {
				return;
			}
			for (String seed : new String(index.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
				if (!seed.isBlank()) {
					seed(seed.strip());
				}
			}
		}
		lg.info("Made the model database folder {}", root);
	}

	/**
	 * Saves one seed document: {@code seeds/NAME} (VCML) with {@code seeds/NAME.properties} giving its owner and
	 * any of a record's properties (access, flag, publications) that differ from a new model's.
	 */
	private void seed(String name) throws IOException, DataAccessException {
		String xml;
		Properties given = new Properties();
		try (InputStream vcml = FolderModelDatabase.class.getResourceAsStream("seeds/" + name);
				InputStream properties = FolderModelDatabase.class.getResourceAsStream("seeds/" + name + ".properties")) {
			xml = new String(vcml.readAllBytes(), StandardCharsets.UTF_8);
			given.load(properties);
		}
		VCDocument document;
		try {
			document = XmlHelper.fromXML(xml);
		} catch (Exception e) {
			throw new IOException("The seed " + name + " is not readable VCML", e);
		}
		String ownerName = given.getProperty("owner");
		String[] account = account(ownerName);
		User owner = null == account
				// Seed owners' accounts take no password anyone knows
				? addUser(read(users()), ownerName, hash(ownerName, UUID.randomUUID().toString()))
				: new User(ownerName, new KeyValue(account[0]));
		Version request = new Version(null, document.getName(), owner, null, null, null, VersionFlag.Current,
				document.getDescription());
		VCDocumentInfo saved = saveDocument(owner, ClientDocumentManager.createRecord(document, request), xml);
		VCDocumentType documentType = typeOf(saved);
		Properties record = record(documentType, saved.getVersion().getVersionKey());
		given.remove("owner");
		record.putAll(given);
		write(documentType, record, null);
	}

	private static Properties read(Path file) throws DataAccessException {
		Properties properties = new Properties();
		try (Reader reader = new StringReader(readString(file))) {
			properties.load(reader);
		} catch (IOException e) {
			throw new DataAccessException("Could not read " + file.getFileName(), e);
		}
		return properties;
	}

	private static void write(Path file, Properties properties) throws DataAccessException {
		try (Writer writer = Files.newBufferedWriter(file)) {
			properties.store(writer, null);
		} catch (IOException e) {
			throw new DataAccessException("Could not write " + file.getFileName(), e);
		}
	}

	private static String readString(Path file) throws DataAccessException {
		try {
			return Files.readString(file);
		} catch (IOException e) {
			throw new DataAccessException("Could not read " + file.getFileName(), e);
		}
	}
}
