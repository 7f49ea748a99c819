package cbit.vcell.clientdb;

import java.util.EventListener;

/**
 * Told of every change a {@link DocumentManager} makes to its catalogue of records.
 */
public interface DatabaseListener extends EventListener {
	/** A version was deleted: the event's old record. */
	void databaseDelete(DatabaseEvent event);

	/** A version was saved: the event's new record, with the one it follows as the old record, if any. */
	void databaseInsert(DatabaseEvent event);

	/** The whole catalogue was read again. */
	void databaseRefresh(DatabaseEvent event);

	/** A version's record changed (archived, published, permissions): the old and the new record. */
	void databaseUpdate(DatabaseEvent event);
}
