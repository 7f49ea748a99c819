package cbit.vcell.client;

import cbit.vcell.client.task.AsynchClientTask;

import java.awt.Component;

import org.calvotec.util.document.VCDocument;

/**
 * Manages one top-level window's content and hands its requests to the request manager.
 */
public abstract class TopLevelWindowManager {

	/** A document open on the desktop. Named only by the request manager's signatures; no job here reaches it. */
	public static class OpenModelInfoHolder {
	}

	private final RequestManager requestManager;

	public TopLevelWindowManager(RequestManager requestManager) {
		this.requestManager = requestManager;
	}

	public RequestManager getRequestManager() {
		return requestManager;
	}

	/** The window's content. */
	public abstract Component getComponent();

	/** Names the window among the client's windows. */
	public abstract String getManagerID();

	/** Whether the window may be reused rather than closed. */
	public abstract boolean isRecyclable();

	/** The tasks that create a new document of the given kind, with this window as the requester. */
	public AsynchClientTask[] newDocument(VCDocument.DocumentCreationInfo documentCreationInfo) {
		return getRequestManager().newDocument(this, documentCreationInfo);
	}
}
