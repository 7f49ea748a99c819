package cbit.vcell.clientdb;

import java.util.EventObject;

/**
 * One change to a {@link DocumentManager}'s catalogue.
 */
public class DatabaseEvent extends EventObject {
	public DatabaseEvent(DocumentManager source) {
		super(source);
	}
}
