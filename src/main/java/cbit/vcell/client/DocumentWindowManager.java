package cbit.vcell.client;

/**
 * Manages a window that shows one document.
 */
public abstract class DocumentWindowManager extends TopLevelWindowManager {

	public DocumentWindowManager(RequestManager requestManager) {
		super(requestManager);
	}
}
