package org.calvotec.api.server;

import java.util.ServiceLoader;

import org.calvotec.util.DataAccessException;
import org.calvotec.util.document.GroupAccess;
import org.calvotec.util.document.User;
import org.calvotec.util.document.VCDocument.VCDocumentType;
import org.calvotec.util.document.VCDocumentInfo;
import org.calvotec.util.document.VCellSoftwareVersion;
import org.calvotec.util.document.VersionFlag;

/**
 * The calls the client makes on the model database and sign-in server. Documents travel as VCML text; their
 * records as {@link VCDocumentInfo}s of the document's kind. Every call after sign-in names the signed-in user, and
 * the server answers only what that user may see or change. Which implementation runs is the first one installed
 * as a {@link ServiceLoader} service of this interface ({@link #load()}).
 */
public interface ModelDatabaseServer {

	/** The installed server; a new one on every call. */
	static ModelDatabaseServer load() {
		return ServiceLoader.load(ModelDatabaseServer.class).findFirst()
				.orElseThrow(() -> new IllegalStateException("No model database server is installed"));
	}

	/** The software version the server runs, to compare with the client's. */
	VCellSoftwareVersion getServerSoftwareVersion();

	/**
	 * Signs in. The guest account ({@link User#GUEST_NAME}) takes any password.
	 *
	 * @throws DataAccessException for an unknown user or a wrong password
	 */
	User logIn(String userName, String password) throws DataAccessException;

	/**
	 * Makes a new account.
	 *
	 * @throws DataAccessException when the name is taken or unusable, or the password empty
	 */
	User signUp(String userName, String password) throws DataAccessException;

	/** The records of the given kind that the user may see: their own, those shared with them and the public ones. */
	VCDocumentInfo[] getDocumentInfos(User user, VCDocumentType documentType) throws DataAccessException;

	/** The VCML text saved under the record's version key. */
	String getDocumentXML(User user, VCDocumentInfo info) throws DataAccessException;

	/**
	 * Saves a document as a new version of a model the user owns, or as a new model.
	 *
	 * @param record the record to save: its kind and summary, and a version holding the name, the annotation and
	 *               the key of the version this one follows, or a null key for a new model
	 * @param xml    the document as VCML text
	 * @return the saved record, with its own key, owner, date and branch
	 */
	VCDocumentInfo saveDocument(User user, VCDocumentInfo record, String xml) throws DataAccessException;

	/** Deletes one version the user owns that is neither archived nor published. */
	void deleteDocument(User user, VCDocumentInfo info) throws DataAccessException;

	/**
	 * Archives ({@link VersionFlag#Archived}) or publishes ({@link VersionFlag#Published}, which also makes the
	 * version public) a version the user owns.
	 *
	 * @return the changed record
	 */
	VCDocumentInfo setFlag(User user, VCDocumentInfo info, VersionFlag flag) throws DataAccessException;

	/**
	 * Sets who may read a version the user owns and has not published: {@link GroupAccess#GROUPACCESS_ALL},
	 * {@link GroupAccess#GROUPACCESS_NONE}, or a {@code GroupAccessSome} naming the users.
	 *
	 * @return the changed record
	 */
	VCDocumentInfo setGroupAccess(User user, VCDocumentInfo info, GroupAccess groupAccess) throws DataAccessException;
}
