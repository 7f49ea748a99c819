/*
 * Lists an owner's simulations above the run queue panel that is passed in. The Run, Run Locally
 * and Stop buttons act on whatever is selected at the moment of the click. The list's selection is
 * published to the editor through setSelectedObjects, and selections made elsewhere are copied
 * back into the list when they include its simulations.
 */
package cbit.vcell.client.desktop.biomodel;

import cbit.vcell.client.ClientSimManager;
import cbit.vcell.client.RequestManager;
import cbit.vcell.solver.Simulation;
import cbit.vcell.solver.SimulationOwner;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

import org.calvotec.util.gui.GuiUtils;

/**
 * A simulations folder: the simulations of an application or a MathModel, to run on the server or on this computer
 * and to stop, above the window's run queue.
 */
@SuppressWarnings("serial")
public class SimulationListPanel extends DocumentEditorSubPanel {
	/**
	 * Kept as a field because the button actions and onSelectedObjectsChange read its selection
	 * after construction.
	 */
	private final JList<Simulation> list;

	public SimulationListPanel(SimulationOwner owner, RequestManager requestManager, ClientSimManager clientSimManager,
			RunQueuePanel runQueuePanel) {
		super();
		setName("SimulationListPanel");
		setLayout(new BorderLayout());
		list = new JList<>(owner.getSimulations());
		list.setName("SimulationList");
		JButton run = button("Run", "RunSimulationButton",
				simulations -> requestManager.runSimulations(clientSimManager, simulations));
		JButton runLocally = button("Run Locally", "RunLocallyButton",
				simulations -> Arrays.stream(simulations).forEach(clientSimManager::runLocally));
		JButton stop = button("Stop", "StopSimulationButton",
				simulations -> requestManager.stopSimulations(clientSimManager, simulations));
		// Adjusting events are skipped so a drag selection is handled once; the buttons are
		// enabled only while something is selected.
		list.addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting()) {
				for (JButton button : List.of(run, runLocally, stop)) {
					button.setEnabled(!list.isSelectionEmpty());
				}
				setSelectedObjects(list.getSelectedValuesList().toArray());
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
		buttons.add(run);
		buttons.add(runLocally);
		buttons.add(stop);
		JPanel simulations = new JPanel(new BorderLayout(0, 6));
		simulations.setBorder(BorderFactory.createEmptyBorder(8, 12, 4, 12));
		// The count in the title is taken once, from the list's size at construction.
		simulations.add(GuiUtils.createBoldJLabel(
				"Simulations of " + owner.getName() + " (" + list.getModel().getSize() + ")"), BorderLayout.NORTH);
		simulations.add(new JScrollPane(list), BorderLayout.CENTER);
		simulations.add(buttons, BorderLayout.SOUTH);
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, simulations, runQueuePanel);
		split.setResizeWeight(0.4);
		add(split, BorderLayout.CENTER);
	}

	private JButton button(String label, String name, Consumer<Simulation[]> action) {
		JButton button = new JButton(label);
		button.setName(name);
		// Buttons start disabled because the list starts with nothing selected.
		button.setEnabled(false);
		button.addActionListener(e -> action.accept(list.getSelectedValuesList().toArray(new Simulation[0])));
		return button;
	}

	/** Selects this folder's simulations among the objects chosen elsewhere, such as a run opened from the queue. */
	@Override
	protected void onSelectedObjectsChange(Object[] selectedObjects) {
		// Matches by identity: if the list holds simA, simB and simC and simB is among the
		// selected objects, indices becomes [1].
		int[] indices = IntStream.range(0, list.getModel().getSize())
				.filter(i -> Arrays.stream(selectedObjects).anyMatch(o -> o == list.getModel().getElementAt(i))).toArray();
		// When nothing matches, the list's current selection is left alone. A selection that has
		// not changed is not applied again, which stops a round trip through the list's listener
		// and setSelectedObjects.
		if (indices.length > 0 && !Arrays.equals(indices, list.getSelectedIndices())) {
			list.setSelectedIndices(indices);
		}
	}
}
