/*
 * Opens a document window on a BioModel whose one application, "cell", holds a two-job simulation
 * "on server" and a one-job simulation "local". The user is freshly signed up, and the database
 * and settings live under a temporary folder. Tests pick a simulation in the simulations folder's
 * list and press its run, run-locally or stop button. They then poll the run queue table and its
 * title on the Swing event thread until the expected state shows. Rows are read through the
 * table's own cell renderers, so a running row reads as a progress bar and any other row as its
 * label text.
 */
package cbit.vcell.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cbit.vcell.biomodel.BioModel;
import cbit.vcell.client.desktop.DocumentWindow;
import cbit.vcell.client.desktop.biomodel.DocumentEditorTreeModel.DocumentEditorTreeFolderClass;
import cbit.vcell.client.desktop.biomodel.SelectionManager.ActiveView;
import cbit.vcell.client.server.ClientServerInfo;
import cbit.vcell.mapping.SimulationContext;
import cbit.vcell.model.Model;
import cbit.vcell.model.ModelUnitSystem;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Running an open document's simulations from its simulations folder, as the client joins the parts. */
class SimulationRunsTest {
	@TempDir
	Path folder;
	DocumentWindow window;
	DocumentWindowManager manager;

	@BeforeEach
	void openWithTwoSimulations() throws Exception {
		// The properties are set before the request manager is built, pointing the client's
		// database and configuration at this test's temporary folder.
		System.setProperty("vcell.database.folder", folder.resolve("db").toString());
		System.setProperty("vcell.configuration.file", folder.resolve("cfg").toString());
		System.setProperty("vcell.simulation.stepMillis", "100");
		ClientRequestManager requestManager = new ClientRequestManager();
		requestManager.getClientServerManager().signUp(ClientServerInfo.createLoginInfo("runner", "pw"));
		BioModel bioModel = new BioModel("runs", new Model(ModelUnitSystem.createDefaultVCModelUnitSystem()));
		SimulationContext cell = new SimulationContext("cell", SimulationContext.Application.NETWORK_DETERMINISTIC, null);
		cell.addSimulation("on server", 2);
		cell.addSimulation("local", 1);
		bioModel.addSimulationContext(cell);
		// The manager and window are built, packed and shown on the event thread.
		SwingUtilities.invokeAndWait(() -> {
			manager = DocumentWindowManager.create(requestManager, bioModel);
			window = new DocumentWindow(manager);
			window.pack();
			window.setVisible(true);
			// Showing the simulations folder of the application puts the simulation list and its
			// run buttons on screen for the tests to find.
			manager.getSelectionManager().setActiveView(new ActiveView(cell, DocumentEditorTreeFolderClass.SIMULATIONS_NODE, null));
		});
	}

	@AfterEach
	void closeAll() throws Exception {
		// Disposing every window keeps one test's components out of the next test's searches.
		// Clearing the properties stops them leaking into other test classes.
		SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
		for (String property : List.of("vcell.database.folder", "vcell.configuration.file", "vcell.simulation.stepMillis")) {
			System.clearProperty(property);
		}
	}

	@Test
	void oneRunsOnTheServerOneLocallyEachShownUntilItCompletesAndARunOpensItsSimulation() throws Exception {
		// Simulation 0 goes to the server and simulation 1 runs locally.
		run(0, "RunSimulationButton");
		run(1, "RunLocallyButton");
		// Both runs must be active at once, with each row showing a progress bar.
		await(() -> "Run Queue (2, 2 active)".equals(title()) && rows().stream().allMatch(row -> row.endsWith("bar")));
		// The middle field of each row is sorted, so the check does not depend on which run was
		// dispatched first.
		assertEquals(List.of("local cell Local", "on server cell Server"),
				onEdt(() -> rows().stream().map(row -> row.substring(row.indexOf('|') + 1, row.lastIndexOf('|'))).sorted().toList()));
		// Once the title drops the active count, both runs are done. Every row must then read
		// Completed and have a non-empty dispatched column.
		await(() -> "Run Queue (2)".equals(title()));
		assertTrue(rows().stream().allMatch(row -> row.endsWith("|Completed") && !row.startsWith("|")), rows().toString());

		JTable runs = onEdt(this::table);
		int localRow = onEdt(() -> rows().indexOf(rows().stream().filter(row -> row.contains("|local ")).findFirst().get()));
		SwingUtilities.invokeAndWait(() -> {
			// Moving to the model folder first means the open action itself has to bring the
			// simulation list back.
			manager.getSelectionManager().setActiveView(new ActiveView(null, DocumentEditorTreeFolderClass.MODEL_NODE, null));
			runs.setRowSelectionInterval(localRow, localRow);
			runs.getActionMap().get("openRun").actionPerformed(null);
		});
		// Opening the local run selects its simulation in the folder's list.
		assertEquals("local", onEdt(() -> String.valueOf(find(window, JList.class, "SimulationList").getSelectedValue())));
	}

	@Test
	void stopEndsARunningOneAndTheDetailedViewListsTheUsersJobs() throws Exception {
		run(0, "RunSimulationButton");
		// Waits until the single server run shows a progress bar before stopping it.
		await(() -> rows().size() == 1 && rows().get(0).endsWith("bar"));
		click("StopSimulationButton");
		await(() -> rows().get(0).endsWith("|Stopped"));
		// A stopped run stays listed but is no longer counted as active.
		assertEquals("Run Queue (1)", onEdt(this::title));
		run(1, "RunSimulationButton");
		await(() -> "Run Queue (2)".equals(title()));

		// Queued with invokeLater, so the test thread is not held up while the jobs dialog is
		// showing.
		SwingUtilities.invokeLater(() -> find(window, JButton.class, "ViewSimulationJobsButton").doClick());
		await(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JDialog && w.isShowing()
				&& null != find(w, JTable.class, "SimulationJobsTable")));
		// read on the event thread: the option pane's look and feel, given there after it shows, re-adds the table
		JDialog jobs = onEdt(() -> (JDialog) Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog
				&& w.isShowing() && null != find(w, JTable.class, "SimulationJobsTable")).findFirst().get());
		// Reads the simulation, application, job index and status columns of each row, then closes
		// the dialog.
		List<String> listed = onEdt(() -> {
			JTable table = find(jobs, JTable.class, "SimulationJobsTable");
			List<String> rows = new ArrayList<>();
			for (int row = 0; row < table.getRowCount(); row++) {
				rows.add(table.getValueAt(row, 0) + " " + table.getValueAt(row, 1) + " " + table.getValueAt(row, 2) + " "
						+ table.getValueAt(row, 4));
			}
			jobs.dispose();
			return rows;
		});
		// Both jobs of the stopped run and the one job of the completed run are listed, in this
		// order.
		assertEquals(List.of("on server cell 0 Stopped", "on server cell 1 Stopped", "local cell 0 Completed"), listed);
	}

	/** Selects a simulation of the folder and clicks a button. */
	private void run(int simulation, String button) throws Exception {
		// The selection runs in its own event-thread task before the click, so the button acts on
		// the chosen simulation.
		SwingUtilities.invokeAndWait(() -> find(window, JList.class, "SimulationList").setSelectedIndex(simulation));
		click(button);
	}

	private void click(String button) throws Exception {
		SwingUtilities.invokeAndWait(() -> find(window, JButton.class, button).doClick());
	}

	private JTable table() {
		return find(window, JTable.class, "RunQueueTable");
	}

	private String title() {
		return find(window, JLabel.class, "RunQueueTitle").getText();
	}

	/** Each row of the run queue as "dispatched|simulation application where|status", "bar" for a progress bar. */
	private List<String> rows() {
		JTable table = table();
		List<String> rows = new ArrayList<>();
		for (int row = 0; row < table.getRowCount(); row++) {
			// Rendering the status cell as the table would paint it tells a progress bar apart
			// from a text label.
			Component status = table.prepareRenderer(table.getCellRenderer(row, 4), row, 4);
			rows.add(table.getValueAt(row, 0) + "|" + table.getValueAt(row, 1) + " " + table.getValueAt(row, 2) + " "
					+ table.getValueAt(row, 3) + "|" + (status instanceof JProgressBar ? "bar" : ((JLabel) status).getText()));
		}
		return rows;
	}

	private static <T> T onEdt(Supplier<T> read) throws Exception {
		// A list carries the value out of the lambda, which can't assign a local variable.
		List<T> result = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> result.add(read.get()));
		return result.get(0);
	}

	private static void await(Supplier<Boolean> condition) throws Exception {
		// Re-checks the condition on the event thread every 10 ms and fails once 10 seconds have
		// passed.
		for (long end = System.currentTimeMillis() + 10_000; !onEdt(condition); Thread.sleep(10)) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
		}
	}

	/**
	 * Depth-first search that returns the first component of the type whose name equals the given
	 * one, or null when none matches.
	 */
	private static <T extends Component> T find(Component root, Class<T> type, String name) {
		if (type.isInstance(root) && name.equals(root.getName())) {
			return type.cast(root);
		}
		if (root instanceof Container container) {
			for (Component child : container.getComponents()) {
				T found = find(child, type, name);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
