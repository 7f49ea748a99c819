package cbit.vcell.client;

import cbit.vcell.client.desktop.DocumentNameDialog;
import cbit.vcell.client.desktop.DocumentWindow;
import cbit.vcell.client.desktop.ModelPickerDialog;
import cbit.vcell.client.desktop.WelcomeWindow;
import cbit.vcell.client.task.AsynchClientTask;
import cbit.vcell.client.task.ClientTaskDispatcher;
import cbit.vcell.client.task.CommonTask;
import cbit.vcell.client.task.ExportAfterSave;
import cbit.vcell.client.task.OfferFileSaveOnSaveFailure;
import cbit.vcell.clientdb.ClientDocumentManager;
import cbit.vcell.xml.XmlHelper;

import java.awt.Component;
import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.calvotec.client.logicalwindow.LWSize;
import org.calvotec.client.logicalwindow.LWTopFrame;
import org.calvotec.util.DataAccessException;
import org.calvotec.util.UserCancelException;
import org.calvotec.util.document.User;
import org.calvotec.util.document.VCDocument;
import org.calvotec.util.document.VCDocumentInfo;
import org.calvotec.util.gui.exporter.FileFilters;

/**
 * The request manager's work on whole documents, each run as dispatched tasks: open one from the database, show
 * one in a new window, save it (a new version, or under a new name), export it to a VCML file and import one from
 * a VCML, SBML, COMBINE archive, SED-ML or BioNetGen file.
 */
final class DocumentTasks {
	private static final Logger lg = LogManager.getLogger(DocumentTasks.class);

	/** The table keys the tasks hand their results on under. */
	static final String DOCUMENT = "document";
	private static final String FILE = "file";
	private static final String NEW_NAME = "newName";
	private static final String CHANGED = "changed";

	/** The answers to the question whether to save before exporting. */
	static final String SAVE_AND_EXPORT = "Save and Export";
	static final String EXPORT_ONLY = "Export Only";

	private DocumentTasks() {
	}

	/** The signed-in user's document manager. */
	static ClientDocumentManager connected(RequestManager requestManager, String toDo) throws DataAccessException {
		if (requestManager.getDocumentManager() instanceof ClientDocumentManager documentManager) {
			return documentManager;
		}
		throw new DataAccessException("You are not logged in: log in to " + toDo + ".");
	}

	/** The user's pick among the models of that kind in the database, or null when cancelled. */
	static VCDocumentInfo pick(ClientRequestManager requestManager, TopLevelWindowManager requester,
			VCDocument.VCDocumentType documentType) {
		try {
			return ModelPickerDialog.pick(requester.getComponent(), "Choose a " + ModelPickerDialog.typeName(documentType),
					"Choose", requestManager.getDocumentManager(), documentType);
		} catch (UserCancelException e) {
			return null;
		}
	}

	/** A task that shows the document left in the table in a new window. */
	static AsynchClientTask showTask(ClientRequestManager requestManager, TopLevelWindowManager requester) {
		return new AsynchClientTask("Showing the model", 3) {
			@Override
			public void run(Hashtable<String, Object> hashTable) {
				requestManager.openInNewWindow((VCDocument) hashTable.get(DOCUMENT), requester);
			}
		};
	}

	/** Reads the saved document and shows it in a new window. */
	static void open(ClientRequestManager requestManager, VCDocumentInfo info, TopLevelWindowManager requester) {
		AsynchClientTask read = new AsynchClientTask("Reading " + info.getVersion().getName(), 1) {
			@Override
			public void run(Hashtable<String, Object> hashTable) throws Exception {
				hashTable.put(DOCUMENT, connected(requestManager, "open models").getDocument(info));
			}
		};
		ClientTaskDispatcher.dispatch(requester.getComponent(), new Hashtable<>(),
				new AsynchClientTask[] { read, showTask(requestManager, requester) });
	}

	/**
	 * Shows the document in a window of its own, and hides the Welcome window unless the user keeps it open.
	 */
	static void showInNewWindow(RequestManager requestManager, VCDocument document, TopLevelWindowManager requester) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> showInNewWindow(requestManager, document, requester));
			return;
		}
		DocumentWindow window = new DocumentWindow(DocumentWindowManager.create(requestManager, document));
		// packed, and no larger than the screen
		LWSize.fit().applyTo(window);
		window.setLocationRelativeTo(null == requester ? null : requester.getComponent());
		window.setVisible(true);
		if (!WelcomeWindowManager.isKeptOpen()) {
			windows().filter(w -> w instanceof WelcomeWindow).forEach(w -> w.setVisible(false));
		}
	}

	private static Stream<LWTopFrame> windows() {
		return LWTopFrame.liveWindows().map(WeakReference::get).filter(w -> null != w);
	}

	/**
	 * Saves the document as a new version of its model; a document never saved, or saved under a new name, first
	 * asks for its name. A refused save offers to save to a file; after a save, the document may be exported.
	 */
	static void save(ClientRequestManager requestManager, DocumentWindowManager manager, boolean askName,
			boolean exportAfter) {
		VCDocument document = manager.getVCDocument();
		boolean newName = askName || null == document.getVersion();
		List<AsynchClientTask> tasks = new ArrayList<>();
		if (newName) {
			tasks.add(new AsynchClientTask("Choosing a name", 3, false, true, true) {
				@Override
				public void run(Hashtable<String, Object> hashTable) throws Exception {
					String name = DocumentNameDialog.ask(manager.getComponent(),
							ModelPickerDialog.typeName(document.getDocumentType()), document.getName(),
							takenNames(connected(requestManager, "save models"), document.getDocumentType()));
					if (null == name) {
						throw UserCancelException.CANCEL_GENERIC;
					}
					hashTable.put(NEW_NAME, name);
				}
			});
		}
		tasks.add(new AsynchClientTask("Saving " + document.getName(), 1) {
			@Override
			public void run(Hashtable<String, Object> hashTable) throws Exception {
				ClientDocumentManager documentManager = connected(requestManager, "save models");
				if (hashTable.get(NEW_NAME) instanceof String name) {
					documentManager.saveAsNew(document, name);
				} else {
					documentManager.save(document);
				}
			}
		});
		tasks.add(new AsynchClientTask("Showing the save", 3, false, true, true) {
			@Override
			public void run(Hashtable<String, Object> hashTable) {
				manager.documentSaved();
			}
		});
		if (exportAfter) {
			tasks.add(new ExportAfterSave());
		}
		tasks.add(new OfferFileSaveOnSaveFailure());
		Hashtable<String, Object> hash = new Hashtable<>();
		hash.put(CommonTask.DOCUMENT_WINDOW_MANAGER.name, manager);
		ClientTaskDispatcher.dispatch(manager.getComponent(), hash, tasks.toArray(new AsynchClientTask[0]));
	}

	/** The names of the user's own documents of that kind, which a document saved under a new name may not take. */
	static List<String> takenNames(ClientDocumentManager documentManager, VCDocument.VCDocumentType type) {
		VCDocumentInfo[] infos = switch (type) {
			case BIOMODEL_DOC -> documentManager.getBioModelInfos();
			case MATHMODEL_DOC -> documentManager.getMathModelInfos();
			case GEOMETRY_DOC -> documentManager.getGeometryInfos();
		};
		User user = documentManager.getUser();
		List<String> names = new ArrayList<>();
		for (VCDocumentInfo info : infos) {
			if (user.compareEqual(info.getVersion().getOwner())) {
				names.add(info.getVersion().getName());
			}
		}
		return names;
	}

	/**
	 * Exports the document, first offering to save it to the database when it has changes not saved there.
	 */
	static void exportOfferingSave(ClientRequestManager requestManager, DocumentWindowManager manager) {
		VCDocument document = manager.getVCDocument();
		AsynchClientTask check = new AsynchClientTask("Checking for changes", 1, false, true, true) {
			@Override
			public void run(Hashtable<String, Object> hashTable) {
				ClientDocumentManager documentManager = requestManager.getClientServerManager().getDocumentManager();
				boolean changed;
				try {
					changed = null != documentManager && documentManager.isChanged(document);
				} catch (DataAccessException e) {
					// Its saved version is not at hand (read from another database's file): saving makes one
					lg.info("Could not compare {} with its saved version", document.getName(), e);
					changed = true;
				}
				hashTable.put(CHANGED, changed);
			}
		};
		AsynchClientTask ask = new AsynchClientTask("Asking to save", 3, false, true, true) {
			@Override
			public void run(Hashtable<String, Object> hashTable) throws Exception {
				Object answer = EXPORT_ONLY;
				if (Boolean.TRUE.equals(hashTable.get(CHANGED))) {
					Object[] options = { SAVE_AND_EXPORT, EXPORT_ONLY, "Cancel" };
					int chosen = JOptionPane.showOptionDialog(manager.getComponent(),
							document.getName() + " has changes not saved to the database. Save them before exporting?",
							"Export", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options,
							options[0]);
					answer = chosen < 0 ? null : options[chosen];
				}
				if (SAVE_AND_EXPORT.equals(answer)) {
					ClientTaskDispatcher.setFinalWindow(hashTable, () -> save(requestManager, manager, false, true));
				} else if (EXPORT_ONLY.equals(answer)) {
					ClientTaskDispatcher.setFinalWindow(hashTable,
							() -> export(requestManager, manager, FileFilters.FILE_FILTER_VCML));
				} else {
					throw UserCancelException.CANCEL_GENERIC;
				}
			}
		};
		ClientTaskDispatcher.dispatch(manager.getComponent(), new Hashtable<>(), new AsynchClientTask[] { check, ask });
	}

	/**
	 * Writes the document as VCML to a file the user chooses: a document window's document, or the document chosen
	 * in a database window, read from the database.
	 */
	static void export(ClientRequestManager requestManager, TopLevelWindowManager manager, FileFilter fileFilter) {
		Hashtable<String, Object> hash = new Hashtable<>();
		List<AsynchClientTask> tasks = new ArrayList<>();
		if (manager instanceof DocumentWindowManager documentWindowManager) {
			hash.put(DOCUMENT, documentWindowManager.getVCDocument());
		} else {
			VCDocumentInfo info = ((DatabaseWindowManager) manager).getPanelSelection();
			tasks.add(new AsynchClientTask("Reading the model", 1) {
				@Override
				public void run(Hashtable<String, Object> hashTable) throws Exception {
					if (null == info) {
						throw new DataAccessException("No model is chosen to export.");
					}
					hashTable.put(DOCUMENT, connected(requestManager, "export models").getDocument(info));
				}
			});
		}
		tasks.add(new AsynchClientTask("Choosing the file", 3, false, true, true) {
			@Override
			public void run(Hashtable<String, Object> hashTable) throws Exception {
				VCDocument document = (VCDocument) hashTable.get(DOCUMENT);
				JFileChooser chooser = new JFileChooser();
				chooser.setDialogTitle("Export " + document.getName());
				chooser.setFileFilter(null == fileFilter ? FileFilters.FILE_FILTER_VCML : fileFilter);
				chooser.setSelectedFile(new File(document.getName() + ".vcml"));
				hashTable.put(FILE, withExtension(choose(chooser, manager.getComponent(), true)));
			}
		});
		tasks.add(new AsynchClientTask("Writing the file", 1) {
			@Override
			public void run(Hashtable<String, Object> hashTable) throws Exception {
				File file = (File) hashTable.get(FILE);
				Files.writeString(file.toPath(), XmlHelper.toXML((VCDocument) hashTable.get(DOCUMENT)),
						StandardCharsets.UTF_8);
				lg.info("Exported to {}", file);
			}
		});
		ClientTaskDispatcher.dispatch(manager.getComponent(), hash, tasks.toArray(new AsynchClientTask[0]));
	}

	/** The file, named with the VCML extension when it has none. */
	private static File withExtension(File file) {
		return FileFilters.FILE_FILTER_VCML.accept(file) ? file : new File(file.getPath() + ".vcml");
	}

	/** The file the user chose in the chooser. */
	private static File choose(JFileChooser chooser, Component parent, boolean save) throws UserCancelException {
		int answer = save ? chooser.showSaveDialog(parent) : chooser.showOpenDialog(parent);
		if (JFileChooser.APPROVE_OPTION != answer || null == chooser.getSelectedFile()) {
			throw UserCancelException.CANCEL_GENERIC;
		}
		return chooser.getSelectedFile();
	}

	/** Reads a model file of a kind the chooser offers and shows its model in a new window. */
	static void importDocument(ClientRequestManager requestManager, TopLevelWindowManager requester) {
		AsynchClientTask chooseFile = new AsynchClientTask("Choosing the file", 3, false, true, true) {
			@Override
			public void run(Hashtable<String, Object> hashTable) throws Exception {
				JFileChooser chooser = new JFileChooser();
				chooser.setDialogTitle("Import a Model");
				chooser.addChoosableFileFilter(FileFilters.FILE_FILTER_VCML);
				chooser.addChoosableFileFilter(FileFilters.FILE_FILTER_SBML);
				chooser.addChoosableFileFilter(FileFilters.FILE_FILTER_OMEX);
				chooser.addChoosableFileFilter(FileFilters.FILE_FILTER_SEDML);
				chooser.addChoosableFileFilter(FileFilters.FILE_FILTER_BNGL);
				chooser.setFileFilter(chooser.getAcceptAllFileFilter());
				hashTable.put(FILE, choose(chooser, requester.getComponent(), false));
			}
		};
		AsynchClientTask read = new AsynchClientTask("Reading the file", 1) {
			@Override
			public void run(Hashtable<String, Object> hashTable) throws Exception {
				File file = (File) hashTable.get(FILE);
				String text = FileFilters.FILE_FILTER_OMEX.accept(file) ? null
						: Files.readString(file.toPath(), StandardCharsets.UTF_8);
				hashTable.put(DOCUMENT, FileFilters.FILE_FILTER_VCML.accept(file) ? XmlHelper.fromXML(text)
						: FileFilters.FILE_FILTER_OMEX.accept(file) ? XmlHelper.omexToDocument(file)
						: FileFilters.FILE_FILTER_SEDML.accept(file) ? XmlHelper.sedmlToDocument(file)
						: FileFilters.FILE_FILTER_BNGL.accept(file)
								? XmlHelper.bnglToBioModel(file.getName().replaceFirst("\\.[^.]*$", ""), text)
						: XmlHelper.sbmlToBioModel(text));
			}
		};
		ClientTaskDispatcher.dispatch(requester.getComponent(), new Hashtable<>(),
				new AsynchClientTask[] { chooseFile, read, showTask(requestManager, requester) });
	}
}
