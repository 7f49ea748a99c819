/*
 * Schedules an export of the window's document for a task run, doing nothing when the shared table
 * holds no DocumentWindowManager.
 */
package cbit.vcell.client.task;

import cbit.vcell.client.DocumentWindowManager;

import java.util.Hashtable;

public class ExportAfterSave extends AsynchClientTask {
	
	public ExportAfterSave() {
		super("Preparing to export", EVENT_THREAD, false, true, true);
	}

	@Override
	public void run(Hashtable<String, Object> hashTable) {
		if (!(hashTable.get(CommonTask.DOCUMENT_WINDOW_MANAGER.name) instanceof DocumentWindowManager dwm)) {
			return;
		}
		// Registers the export with the table instead of running it here.
		ClientTaskDispatcher.setFinalWindow(hashTable, () -> dwm.getRequestManager().exportDocument(dwm, null));
	}
}
