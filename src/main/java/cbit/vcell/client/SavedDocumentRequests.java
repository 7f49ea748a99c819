package cbit.vcell.client;

import cbit.vcell.client.task.AsynchClientTask;
import cbit.vcell.client.task.ClientTaskDispatcher;
import cbit.vcell.clientdb.ClientDocumentManager;
import cbit.vcell.clientdb.DocumentManager;
import cbit.xml.merge.XmlTreeDiff;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JOptionPane;

import org.calvotec.util.DataAccessException;
import org.calvotec.util.document.BioModelInfo;
import org.calvotec.util.document.MathModelInfo;
import org.calvotec.util.document.VCDocumentInfo;

/**
 * The request manager's work on saved documents chosen from the lists: archive, publish, delete and the comparison
 * of two of them. Each change goes through the signed-in user's {@link ClientDocumentManager}, off the event thread,
 * so its database events update the lists; a failure is shown to the user.
 */
final class SavedDocumentRequests {
	private SavedDocumentRequests() {
	}

	/** A change made through the document manager. */
	interface Change {
		void apply(ClientDocumentManager documentManager) throws Exception;
	}

	/** Archives (curate type 0) or publishes (1) the saved version. */
	static void curate(RequestManager requestManager, VCDocumentInfo info, int curateType,
			TopLevelWindowManager requester) {
		if (0 != curateType && 1 != curateType) {
			throw new IllegalArgumentException("Unknown curate type " + curateType);
		}
		change(requestManager, requester, (0 == curateType ? "Archiving " : "Publishing ") + describe(info),
				documentManager -> {
					if (0 == curateType) {
						documentManager.archive(info);
					} else {
						documentManager.publish(info);
					}
				});
	}

	/** Asks, then deletes the saved version. */
	static void delete(RequestManager requestManager, VCDocumentInfo info, TopLevelWindowManager requester) {
		String typeName = ListedModelActions.documentTypeName(info);
		// No is the default answer, so a stray Enter keeps the document
		Object[] answers = { "Yes", "No" };
		int answer = JOptionPane.showOptionDialog(requester.getComponent(),
				"Delete the " + typeName + " " + describe(info) + "?\nThis cannot be undone.",
				"Delete " + typeName, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, answers, answers[1]);
		if (0 != answer) {
			return;
		}
		change(requestManager, requester, "Deleting " + describe(info), documentManager -> documentManager.delete(info));
	}

	/** The differences between the contents of two saved documents, read through the document manager. */
	static XmlTreeDiff compare(RequestManager requestManager, VCDocumentInfo older, VCDocumentInfo newer) {
		try {
			ClientDocumentManager documentManager = DocumentTasks.connected(requestManager, "compare models");
			return XmlTreeDiff.compareDocuments(documentManager.getDocument(older), documentManager.getDocument(newer));
		} catch (DataAccessException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** Every version of the document's model in the user's catalogue, itself included, oldest first. */
	static List<VCDocumentInfo> versions(DocumentManager documentManager, VCDocumentInfo info) {
		VCDocumentInfo[] catalogue = info instanceof BioModelInfo ? documentManager.getBioModelInfos()
				: info instanceof MathModelInfo ? documentManager.getMathModelInfos()
				: documentManager.getGeometryInfos();
		return Arrays.stream(catalogue)
				.filter(version -> info.getVersion().getBranchID().equals(version.getVersion().getBranchID()))
				.sorted(Comparator.comparing(version -> version.getVersion().getDate())).toList();
	}

	/** The document's name and the date it was saved, which tells its versions apart. */
	static String describe(VCDocumentInfo info) {
		return "\"" + info.getVersion().getName() + "\" ("
				+ DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(info.getVersion().getDate())
				+ ")";
	}

	private static void change(RequestManager requestManager, TopLevelWindowManager requester, String name,
			Change change) {
		AsynchClientTask task = new AsynchClientTask(name, 1) {
			@Override
			public void run(Hashtable<String, Object> hashTable) throws Exception {
				change.apply(DocumentTasks.connected(requestManager, "change models"));
			}
		};
		ClientTaskDispatcher.dispatch(requester.getComponent(), new Hashtable<>(), new AsynchClientTask[] { task });
	}
}
