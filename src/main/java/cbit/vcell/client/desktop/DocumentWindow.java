/*
 * Frames one document's editor, taken from its manager, with a File menu. Its Save, Save As and
 * Export items pass the manager to the request manager, and its Close item raises the same closing
 * event as the window's close button. The Window menu entry reads the document's name each time it
 * is built, but the title changes only when updateTitle is called. A jobs button bound from
 * outside is enabled by connection state. When pressed, it reads the signed-in user's job statuses
 * in a task and shows them in a read-only table.
 */
package cbit.vcell.client.desktop;

import cbit.vcell.client.ChildWindowManager;
import cbit.vcell.client.ClientRequestManager;
import cbit.vcell.client.DocumentWindowManager;
import cbit.vcell.client.TopLevelWindowManager;
import cbit.vcell.client.laf.AppearanceMenus;
import cbit.vcell.client.task.AsynchClientTask;
import cbit.vcell.client.task.ClientTaskDispatcher;
import cbit.vcell.clientdb.DocumentManager;
import cbit.vcell.server.SimulationJobStatus;

import java.awt.Dimension;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;

import org.calvotec.api.server.ConnectionStatus;
import org.calvotec.client.logicalwindow.LWTopFrame;
import org.calvotec.documentation.HelpContext;
import org.calvotec.util.DataAccessException;
import org.calvotec.util.document.VCDocument;
import org.calvotec.util.gui.DialogUtils;
import org.calvotec.util.gui.VCellIcons;

/**
 * The window of one open document: its manager's editor, with the File menu that saves and exports the document.
 * The Window menu lists it by the document's name.
 */
@SuppressWarnings("serial")
public class DocumentWindow extends LWTopFrame implements TopLevelWindow {

	private final DocumentWindowManager manager;
	private final ChildWindowManager childWindowManager;
	/**
	 * Stays null until bindToViewJobs is called, and connection updates skip it until then.
	 */
	private JButton viewJobsButton = null;

	public DocumentWindow(DocumentWindowManager manager) {
		this.manager = manager;
		setName("DocumentWindow");
		setIconImage(VCellIcons.getJFrameImageIcon());
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		getContentPane().add(manager.getComponent());
		setJMenuBar(createMenuBar());
		childWindowManager = new ChildWindowManager(this);
		// The title is set last, after the content, menu bar and child window manager.
		updateTitle();
	}

	private JMenuBar createMenuBar() {
		JMenu file = new JMenu("File");
		file.setName("DocumentFileMenu");
		file.add(item("Save", "SaveMenuItem", () -> manager.getRequestManager().saveDocument(manager, false)));
		file.add(item("Save As...", "SaveAsMenuItem", () -> manager.getRequestManager().saveDocumentAsNew(manager)));
		file.add(item("Export...", "ExportMenuItem",
				() -> manager.getRequestManager().exportDocumentOfferingSave(manager)));
		file.addSeparator();
		file.add(item("Close", "CloseMenuItem",
				() -> dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING))));

		JMenuBar menuBar = new JMenuBar();
		menuBar.add(file);
		// The Window menu also carries the appearance menus built for this window.
		menuBar.add(createWindowMenu(true, AppearanceMenus.create(this)));
		menuBar.add(HelpContext.createHelpMenu());
		return menuBar;
	}

	private static JMenuItem item(String label, String name, Runnable action) {
		JMenuItem item = new JMenuItem(label);
		item.setName(name);
		item.addActionListener(e -> action.run());
		return item;
	}

	/** Titles the window with the document's kind and name, and whether it was ever saved. */
	public void updateTitle() {
		VCDocument document = manager.getVCDocument();
		// A null version marks a document that was never saved. For example, a new MathModel1 is
		// titled with its type name followed by ": MathModel1 (not saved)".
		setTitle(ModelPickerDialog.typeName(document.getDocumentType()) + ": " + document.getName()
				+ (null == document.getVersion() ? " (not saved)" : ""));
	}

	@Override
	public String menuDescription() {
		// The name is read on each call, so a renamed document appears under its new name.
		return manager.getVCDocument().getName();
	}

	@Override
	public TopLevelWindowManager getTopLevelWindowManager() {
		return manager;
	}

	/** Enables the button that lists the user's simulation jobs while a user is signed in. */
	@Override
	public void updateConnectionStatus(ConnectionStatus connectionStatus) {
		if (null != viewJobsButton) {
			// Only the CONNECTED status enables the button; every other status disables it.
			viewJobsButton.setEnabled(ConnectionStatus.CONNECTED == connectionStatus.getStatus());
		}
	}

	/**
	 * Makes the button list the signed-in user's jobs on the simulation server, from every model, with their
	 * status; it is enabled while a user is signed in.
	 */
	public void bindToViewJobs(JButton button) {
		viewJobsButton = button;
		// The first state depends on whether a document manager exists. After that, connection
		// updates decide the state.
		button.setEnabled(null != manager.getRequestManager().getDocumentManager());
		// Each press dispatches a new one-task chain with a fresh hashtable.
		button.addActionListener(e -> ClientTaskDispatcher.dispatch(this, new Hashtable<>(),
				new AsynchClientTask[] { new AsynchClientTask("Reading your simulation jobs", 1) {
					@Override
					public void run(Hashtable<String, Object> hashTable) throws Exception {
						DocumentManager documents = manager.getRequestManager().getDocumentManager();
						// A missing document manager and a request manager of another kind both
						// give the same sign-in message. The pattern variable client supplies the
						// simulation server below.
						if (null == documents || !(manager.getRequestManager() instanceof ClientRequestManager client)) {
							throw new DataAccessException("Sign in to see your simulation jobs.");
						}
						List<SimulationJobStatus> jobs = client.getClientServerManager().getSimulationServer()
								.getJobStatuses(documents.getUser());
						// The table is not opened inside the task. It is left to the dispatcher as
						// the chain's final window, and the lambda captures the job list.
						ClientTaskDispatcher.setFinalWindow(hashTable, () -> showJobs(jobs));
					}
				} }));
	}

	private void showJobs(List<SimulationJobStatus> jobs) {
		DefaultTableModel model = new DefaultTableModel(
				new String[] { "Simulation", "Application", "Job", "Submitted", "Status" }, 0) {
			@Override
			public boolean isCellEditable(int row, int column) {
				// Every cell is read-only, so the table only displays the jobs.
				return false;
			}
		};
		DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
		for (SimulationJobStatus job : jobs) {
			SimulationJobStatus.SchedulerStatus status = job.getSchedulerStatus();
			// Only the first letter of the status name stays capitalised. For example, RUNNING
			// with progress 0.456 becomes "Running (46%)", and FAILED becomes "Failed: " followed
			// by the failure message.
			String text = status.name().charAt(0) + status.name().substring(1).toLowerCase()
					+ switch (status) {
						case RUNNING -> " (" + Math.round(job.getProgress() * 100) + "%)";
						case FAILED -> ": " + job.getFailureMessage();
						default -> "";
					};
			model.addRow(new Object[] { job.getSimulationInfo().getName(), job.getSimulationInfo().getOwnerName(),
					job.getJobIndex(), format.format(job.getSubmitDate()), text });
		}
		JTable table = new JTable(model);
		table.setName("SimulationJobsTable");
		table.setPreferredScrollableViewportSize(new Dimension(640, 240));
		JOptionPane pane = new JOptionPane(new JScrollPane(table), JOptionPane.PLAIN_MESSAGE);
		// The dialog is modal and kept on top of this window.
		DialogUtils.showModalJDialogOnTop(DialogUtils.createDialog(this, pane, "Your Simulation Jobs"), this);
	}

	@Override
	public void updateMemoryStatus(long freeBytes, long totalBytes) {
		// The document window has no memory indicator.
	}

	@Override
	public void updateWhileInitializing(int remainingVCellClasses) {
		// Nothing to show in the document window.
	}

	@Override
	public ChildWindowManager getChildWindowManager() {
		return childWindowManager;
	}
}
