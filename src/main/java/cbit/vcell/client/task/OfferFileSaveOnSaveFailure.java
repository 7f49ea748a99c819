/*
 * After a save, looks in the shared task table for a Throwable stored under "abort" and, when a
 * DocumentWindowManager is also there, removes that entry, logs the failure and shows an error
 * dialog. The dialog's extra button registers an export of the window's document, filtered to VCML
 * files, as the table's final window.
 */
package cbit.vcell.client.task;

import cbit.vcell.client.DocumentWindowManager;
import cbit.vcell.client.PopupGenerator;

import java.util.Hashtable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.calvotec.util.gui.DialogUtils;
import org.calvotec.util.gui.exporter.FileFilters;

public class OfferFileSaveOnSaveFailure extends AsynchClientTask {
	
	private static final Logger lg = LogManager.getLogger(OfferFileSaveOnSaveFailure.class);
	public static final String EXPLANATION = "To keep your work, save the model as a VCML file on your computer. "
				+ "You can open it again later to fix it, or send it to the VCell team for help.";
	public static final String BUTTON_LABEL = "Save to File...";
	
	public OfferFileSaveOnSaveFailure() {
		super("Checking the save", EVENT_THREAD, false, false, true);
	}

	@Override
	public void run(Hashtable<String, Object> hashTable) {
		// With no Throwable under "abort" the task returns and leaves the table untouched.
		if (!(hashTable.get("abort") instanceof Throwable cause)) {
			return;
		}
		if (!(hashTable.get(CommonTask.DOCUMENT_WINDOW_MANAGER.name) instanceof DocumentWindowManager dwm)) {
			return;
		}
		hashTable.remove("abort");
		lg.error("Saving to the database failed; offering to save to a file", cause);
		// The button only schedules the export; pressing it runs nothing else.
		DialogUtils.ErrorAction saveToFile = new DialogUtils.ErrorAction(
			EXPLANATION, BUTTON_LABEL, 
			() -> ClientTaskDispatcher.setFinalWindow(
				hashTable, 
				() -> dwm.getRequestManager().exportDocument(dwm, FileFilters.FILE_FILTER_VCML)
			)
		);
		PopupGenerator.showErrorDialog(
			dwm, ClientTaskDispatcher.describeFailure(cause), cause, saveToFile
		);
	}
}
