package cbit.vcell.clientdb;

import cbit.vcell.biomodel.BioModel;
import cbit.vcell.geometry.GeometryInfo;

import org.calvotec.util.DataAccessException;
import org.calvotec.util.document.BioModelInfo;
import org.calvotec.util.document.KeyValue;
import org.calvotec.util.document.MathModelInfo;
import org.calvotec.util.document.User;
import org.calvotec.util.document.VCDocument;

/**
 * The signed-in user's view of the model database: the catalogue of records they may see, and the documents
 * behind them. Listeners hear of every change the manager makes.
 */
public interface DocumentManager {

	void addDatabaseListener(DatabaseListener listener);

	void removeDatabaseListener(DatabaseListener listener);

	/** The signed-in user. */
	User getUser();

	/** Every BioModel version the user may see. */
	BioModelInfo[] getBioModelInfos();

	/** Every MathModel version the user may see. */
	MathModelInfo[] getMathModelInfos();

	/** Every Geometry version the user may see. */
	GeometryInfo[] getGeometryInfos();

	/** The record of the BioModel version with the given key, or null when the user sees no such version. */
	BioModelInfo getBioModelInfo(KeyValue versionKey);

	/** The saved BioModel, read from its VCML, with the record's version. */
	BioModel getBioModel(BioModelInfo info) throws DataAccessException;

	/**
	 * Whether the document differs from its last save: true for a document never saved, otherwise a comparison of
	 * its VCML with the saved version's.
	 */
	boolean isChanged(VCDocument document) throws DataAccessException;
}
