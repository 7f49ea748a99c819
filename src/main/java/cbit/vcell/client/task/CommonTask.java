package cbit.vcell.client.task;

/**
 * The keys under which dispatched tasks hand values to each other in their table.
 */
public enum CommonTask {
	DOCUMENT_WINDOW_MANAGER("documentWindowManager");

	public final String name;

	CommonTask(String name) {
		this.name = name;
	}
}
