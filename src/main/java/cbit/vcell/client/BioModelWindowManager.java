package cbit.vcell.client;

/**
 * Manages a window that shows one BioModel.
 */
public abstract class BioModelWindowManager extends DocumentWindowManager {

	public BioModelWindowManager(RequestManager requestManager) {
		super(requestManager);
	}
}
