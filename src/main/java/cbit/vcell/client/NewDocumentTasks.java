/*
 * Builds the task chains that create a new BioModel or MathModel and then open it in a window. The
 * creating task puts the new document into the shared hashtable under DocumentTasks.DOCUMENT, and
 * the last task, from DocumentTasks.showTask, opens it, so creation must run before show. Default
 * names come from three counters shared across all calls, so each new BioModel, MathModel or
 * analytic geometry gets the next number of its own kind. The new-geometry option dispatches its
 * own chain and returns an empty array.
 */
package cbit.vcell.client;

import cbit.vcell.biomodel.BioModel;
import cbit.vcell.client.desktop.ModelPickerDialog;
import cbit.vcell.client.task.AsynchClientTask;
import cbit.vcell.client.task.ClientTaskDispatcher;
import cbit.vcell.geometry.Geometry;
import cbit.vcell.geometry.GeometryInfo;
import cbit.vcell.mapping.ApplicationMath;
import cbit.vcell.mapping.SimulationContext;
import cbit.vcell.mathmodel.MathModel;
import cbit.vcell.model.Model;
import cbit.vcell.model.ModelUnitSystem;

import java.awt.GridLayout;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.calvotec.util.Extent;
import org.calvotec.util.Origin;
import org.calvotec.util.UserCancelException;
import org.calvotec.util.document.BioModelInfo;
import org.calvotec.util.document.VCDocument;
import org.calvotec.util.gui.DialogUtils;

/**
 * The tasks that create a new document and show it in a new window: an empty BioModel, or a MathModel that is
 * non-spatial (option 0), spatial on a geometry from the database (1), made from a BioModel's application (2) or
 * spatial on a new analytic geometry whose dimension and size the user gives (3).
 */
final class NewDocumentTasks {
	/**
	 * These counters are shared by every call and thread. incrementAndGet makes the first name end
	 * in 1, as in BioModel1, then BioModel2.
	 */
	private static final AtomicInteger bioModelCount = new AtomicInteger();
	private static final AtomicInteger mathModelCount = new AtomicInteger();
	private static final AtomicInteger geometryCount = new AtomicInteger();
	private static final Origin ORIGIN = new Origin(0, 0, 0);

	private NewDocumentTasks() {
	}

	/**
	 * The tasks for the document asked for. The Welcome window does not dispatch the tasks of a MathModel on a new
	 * geometry, so for that one the tasks are dispatched here and none are returned.
	 */
	static AsynchClientTask[] tasks(ClientRequestManager requestManager, TopLevelWindowManager requester,
			VCDocument.DocumentCreationInfo info) {
		// A single show task is made here and placed last in whichever chain is built below.
		AsynchClientTask show = DocumentTasks.showTask(requestManager, requester);
		if (VCDocument.VCDocumentType.BIOMODEL_DOC == info.documentType()) {
			return new AsynchClientTask[] { create(() -> new BioModel("BioModel" + bioModelCount.incrementAndGet(),
					new Model(ModelUnitSystem.createDefaultVCModelUnitSystem()))), show };
		}
		// Geometry documents and any other kind are rejected here.
		if (VCDocument.VCDocumentType.MATHMODEL_DOC != info.documentType()) {
			throw new IllegalArgumentException("No new " + info.documentType() + " is made here");
		}
		return switch (info.option()) {
			// Dimension 0 with a 10 by 10 by 10 extent gives the compartmental geometry used for
			// the non-spatial option.
			case 0 -> new AsynchClientTask[] {
					create(() -> newMathModel(new Geometry("Compartmental", 0, new Extent(10, 10, 10), ORIGIN))), show };
			case 1 -> new AsynchClientTask[] { new AsynchClientTask("Reading the geometry", 1) {
				@Override
				public void run(Hashtable<String, Object> hashTable) throws Exception {
					// The cast holds because the picker is asked only for geometry documents.
					GeometryInfo geometryInfo = (GeometryInfo) ModelPickerDialog.pick(requester.getComponent(),
							"Choose a Geometry", "Choose",
							DocumentTasks.connected(requestManager, "choose a geometry from the database"),
							VCDocument.VCDocumentType.GEOMETRY_DOC);
					Geometry geometry = (Geometry) DocumentTasks.connected(requestManager, "read the geometry")
							.getDocument(geometryInfo);
					// The new MathModel replaces the picked geometry as the document that show
					// opens.
					hashTable.put(DocumentTasks.DOCUMENT, newMathModel(geometry));
				}
			}, show };
			// This option's chain has three tasks: read the BioModel, choose an application, then
			// show.
			case 2 -> fromBioModel(requestManager, requester, show);
			case 3 -> {
				// This chain is dispatched here, on the requester's component with a fresh
				// hashtable, because the Welcome window does not dispatch it. The empty array
				// returned below gives the caller nothing to run.
				ClientTaskDispatcher.dispatch(requester.getComponent(), new Hashtable<>(),
						new AsynchClientTask[] { new AsynchClientTask("Describing the geometry", 3, false, true, true) {
							@Override
							public void run(Hashtable<String, Object> hashTable) throws Exception {
								hashTable.put(DocumentTasks.DOCUMENT, newMathModel(askGeometry(requester)));
							}
						}, show });
				yield new AsynchClientTask[0];
			}
			// Options outside 0 to 3 are rejected.
			default -> throw new IllegalArgumentException("No MathModel option " + info.option());
		};
	}

	private static MathModel newMathModel(Geometry geometry) {
		// The name comes from the shared counter whichever option asks. For example, the third
		// MathModel made in a run is MathModel3, even if the first two came from other options.
		return new MathModel("MathModel" + mathModelCount.incrementAndGet(), geometry, "");
	}

	private static AsynchClientTask create(Supplier<VCDocument> maker) {
		// The supplier is called only when the task runs, not when the chain is built, so a
		// counter advances only for a chain that actually runs.
		return new AsynchClientTask("Creating the model", 3, false, true, true) {
			@Override
			public void run(Hashtable<String, Object> hashTable) {
				hashTable.put(DocumentTasks.DOCUMENT, maker.get());
			}
		};
	}

	/** Picks a BioModel, reads it, asks which of its applications to make the math of, and makes the MathModel. */
	private static AsynchClientTask[] fromBioModel(ClientRequestManager requestManager,
			TopLevelWindowManager requester, AsynchClientTask show) {
		// Key under which the read task hands the BioModel to the application task through the
		// shared hashtable.
		String bioModelKey = "bioModel";
		AsynchClientTask read = new AsynchClientTask("Reading the BioModel", 1) {
			@Override
			public void run(Hashtable<String, Object> hashTable) throws Exception {
				// The returned manager is discarded. The call is made before the picker opens, and
				// connected is called again below for the read.
				DocumentTasks.connected(requestManager, "choose a BioModel from the database");
				BioModelInfo bioModelInfo = requestManager.selectBioModelInfo(requester);
				// A null from the picker means nothing was chosen, and it becomes a cancel.
				if (null == bioModelInfo) {
					throw UserCancelException.CANCEL_GENERIC;
				}
				hashTable.put(bioModelKey,
						DocumentTasks.connected(requestManager, "read the BioModel").getBioModel(bioModelInfo));
			}
		};
		AsynchClientTask chooseApplication = new AsynchClientTask("Choosing the application", 3, false, true, true) {
			@Override
			public void run(Hashtable<String, Object> hashTable) throws Exception {
				BioModel bioModel = (BioModel) hashTable.get(bioModelKey);
				SimulationContext[] applications = bioModel.getSimulationContexts();
				// A BioModel with no applications cannot yield math, so the chain fails here
				// before any dialog opens.
				if (applications.length == 0) {
					throw new IllegalArgumentException(bioModel.getName() + " has no application to make the math of.");
				}
				// The dialog lists the SimulationContext objects themselves, with the first one
				// preselected, so the chosen value can be cast straight back.
				Object chosen = JOptionPane.showInputDialog(requester.getComponent(),
						"Make the MathModel from which application of " + bioModel.getName() + "?",
						"Choose an Application", JOptionPane.QUESTION_MESSAGE, null, applications, applications[0]);
				// Null means the dialog was cancelled or closed.
				if (null == chosen) {
					throw UserCancelException.CANCEL_GENERIC;
				}
				hashTable.put(DocumentTasks.DOCUMENT,
						ApplicationMath.createMathModel(bioModel, (SimulationContext) chosen));
			}
		};
		return new AsynchClientTask[] { read, chooseApplication, show };
	}

	/** Asks the dimension and size of a new analytic geometry. */
	private static Geometry askGeometry(TopLevelWindowManager requester) throws UserCancelException {
		// Only dimensions 1 to 3 are offered, starting on 2. The compartmental dimension 0 is not
		// offered here.
		JComboBox<Integer> dimension = new JComboBox<>(new Integer[] { 1, 2, 3 });
		dimension.setName("GeometryDimension");
		dimension.setSelectedItem(2);
		JSpinner[] size = new JSpinner[3];
		// Zero rows lets the grid grow as needed, and two columns pair each label with its
		// control.
		JPanel panel = new JPanel(new GridLayout(0, 2, 8, 4));
		panel.add(new JLabel("Dimension:"));
		panel.add(dimension);
		String[] axes = { "X", "Y", "Z" };
		// All three axes get a spinner whatever dimension is chosen, and all three sizes go into
		// the extent.
		for (int i = 0; i < size.length; i++) {
			// Each size starts at 10, steps by 1, and is bounded between 0.001 and one million, so
			// no size can be zero or negative.
			size[i] = new JSpinner(new SpinnerNumberModel(10.0, 0.001, 1.0e6, 1.0));
			size[i].setName("GeometrySize" + axes[i]);
			panel.add(new JLabel("Size in " + axes[i] + ":"));
			panel.add(size[i]);
		}
		// Any answer other than OK, including closing the dialog, cancels the chain.
		if (JOptionPane.OK_OPTION != DialogUtils.showComponentOKCancelDialog(requester.getComponent(), panel,
				"New Geometry")) {
			throw UserCancelException.CANCEL_GENERIC;
		}
		return new Geometry("Geometry" + geometryCount.incrementAndGet(), (Integer) dimension.getSelectedItem(),
				new Extent(value(size[0]), value(size[1]), value(size[2])), ORIGIN);
	}

	private static double value(JSpinner spinner) {
		// The value is read as a Number, so converting it does not depend on the spinner model's
		// boxed type.
		return ((Number) spinner.getValue()).doubleValue();
	}
}
