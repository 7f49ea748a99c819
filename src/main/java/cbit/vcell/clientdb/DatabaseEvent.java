package cbit.vcell.clientdb;

import java.util.EventObject;

import org.calvotec.util.document.VCDocumentInfo;

/**
 * One change to a {@link DocumentManager}'s catalogue: the record before it and the record after it, either of
 * which is null where there is none (a new model, a deletion, a refresh).
 */
public class DatabaseEvent extends EventObject {
	private final VCDocumentInfo oldVersionInfo;
	private final VCDocumentInfo newVersionInfo;

	public DatabaseEvent(DocumentManager source, VCDocumentInfo oldVersionInfo, VCDocumentInfo newVersionInfo) {
		super(source);
		this.oldVersionInfo = oldVersionInfo;
		this.newVersionInfo = newVersionInfo;
	}

	public VCDocumentInfo getOldVersionInfo() {
		return oldVersionInfo;
	}

	public VCDocumentInfo getNewVersionInfo() {
		return newVersionInfo;
	}
}
