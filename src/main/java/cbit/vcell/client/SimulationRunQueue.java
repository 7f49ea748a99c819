package cbit.vcell.client;

import cbit.vcell.server.SimulationJobStatus;
import cbit.vcell.server.SimulationStatus;
import cbit.vcell.solver.Simulation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

/**
 * Thread-safe registry of model simulation runs, populated from two sources: server simulations through
 * their status updates, and local simulations through the local run calls.
 */
public class SimulationRunQueue {
	public enum Where {
		SERVER, LOCAL
	}

	/** One simulation run; fields refresh in place while the change listeners are notified. dispatched
	 * moves forward when a run that is no longer active is started again. */
	public static final class Run {
		private final Simulation simulation;
		private final Where where;
		private volatile Date dispatched;
		private volatile String status;
		private volatile Double progress;
		private volatile boolean active;
		private volatile boolean failed;

		Run(Simulation simulation, Where where, Date dispatched, String status) {
			this.simulation = simulation;
			this.where = where;
			this.dispatched = dispatched;
			this.status = status;
			this.active = true;
		}
		public Simulation getSimulation() {
			return simulation;
		}
		public Where getWhere() {
			return where;
		}
		public Date getDispatched() {
			return dispatched;
		}
		public String getStatus() {
			return status;
		}
		/** The run's progress, or null when undetermined. */
		public Double getProgress() {
			return progress;
		}
		public boolean isActive() {
			return active;
		}
		public boolean isFailed() {
			return failed;
		}
		public String getOwnerName() {
			return simulation.getSimulationOwner() == null ? "" : simulation.getSimulationOwner().getName();
		}
	}

	/**
	 * Copy-on-write lists let getRuns and the listener loop iterate from any thread without taking
	 * this lock.
	 */
	private final List<Run> runs = new CopyOnWriteArrayList<>();
	/**
	 * Keyed by identity: two distinct Simulation objects get separate runs even if they are equal.
	 * It is only touched inside synchronized methods.
	 */
	private final Map<Simulation, Run> serverRuns = new IdentityHashMap<>();
	private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
	/**
	 * Merges a burst of changes into one notification on the event dispatch thread.
	 */
	private volatile boolean changeQueued = false;

	/** A snapshot of all runs, most recently dispatched first; never-dispatched runs last. */
	public List<Run> getRuns() {
		List<Run> result = new ArrayList<>(runs);
		// Newest dispatch first; a run with a null dispatch date sorts last.
		result.sort(Comparator.comparing(Run::getDispatched, Comparator.nullsLast(Comparator.reverseOrder())));
		return result;
	}

	public void addChangeListener(Runnable listener) {
		listeners.add(listener);
	}
	public void removeChangeListener(Runnable listener) {
		listeners.remove(listener);
	}

	/** Folds one server status update into the queue; never-ran and unknown statuses are ignored. */
	public synchronized void serverStatus(Simulation simulation, SimulationStatus status) {
		if (simulation == null || status == null || status.isNeverRan() || status.isUnknown()) {
			return;
		}
		Run run = serverRuns.get(simulation);
		// the earliest job submit date across all jobs, null when no job has one
		Date submitted = submitDate(status, simulation.getJobCount());
		if (run == null) {
			// If no job has a submit date yet, the run is dated now.
			run = new Run(simulation, Where.SERVER, submitted != null ? submitted : new Date(),
					status.getStatusString());
			serverRuns.put(simulation, run);
			runs.add(run);
		} else if (status.isStartRequested() && !run.active) {
			// a new start of a simulation whose previous run had ended: the dispatch time moves forward
			run.dispatched = new Date();
		}
		if (submitted != null && !status.isStartRequested()) {
			// the jobs are dispatched; the time they were submitted is the dispatch time
			run.dispatched = submitted;
		}
		run.status = capitalized(status.getStatusString());
		run.progress = status.isRunning() ? status.getProgress() : null;
		run.failed = status.isFailed();
		// A start request counts as active, so repeated start-requested updates do not move the
		// dispatch time again.
		run.active = status.isActive() || status.isStartRequested();
		changed();
	}

	/** Drops all server runs; local runs are kept. */
	public synchronized void forgetServerRuns() {
		// Run does not override equals, so only these exact server Run objects are removed and
		// local runs stay.
		runs.removeAll(serverRuns.values());
		serverRuns.clear();
		changed();
	}

	/** Registers a local run, dispatched now. */
	public Run localRunStarted(Simulation simulation) {
		Run run = new Run(simulation, Where.LOCAL, new Date(), "Starting...");
		runs.add(run);
		changed();
		return run;
	}
	public void localProgress(Run run, double progress, String status) {
		// Clamps progress to 0..1, e.g. 1.3 becomes 1.0 and -0.2 becomes 0.0.
		run.progress = Math.max(0.0, Math.min(1.0, progress));
		if (status != null) {
			run.status = status;
		}
		changed();
	}
	public void localEnded(Run run, boolean succeeded, String failureType) {
		run.active = false;
		run.progress = null;
		// Failed only when a failure type is given. A run that did not succeed and has no type
		// reads "Stopped" and is not marked failed.
		run.failed = !succeeded && failureType != null;
		run.status = succeeded ? "Completed" : (failureType != null ? "Failed: " + failureType : "Stopped");
		changed();
	}

	/** The earliest job submit date, null when no job status has a submit date yet. */
	static Date submitDate(SimulationStatus status, int jobCount) {
		Date earliest = null;
		// Always checks job 0, even when jobCount is 0 or negative.
		for (int i = 0; i < Math.max(1, jobCount); i++) {
			SimulationJobStatus jobStatus = status.getJobStatus(i);
			if (jobStatus != null && jobStatus.getSubmitDate() != null
					&& (earliest == null || jobStatus.getSubmitDate().before(earliest))) {
				earliest = jobStatus.getSubmitDate();
			}
		}
		return earliest;
	}
	static String capitalized(String status) {
		// For example "running" becomes "Running"; null and empty strings are returned unchanged.
		return status == null || status.isEmpty() ? status
				: Character.toUpperCase(status.charAt(0)) + status.substring(1);
	}

	private void changed() {
		if (changeQueued) {
			// a notification is already pending on the event dispatch thread, and it will read the
			// latest field values when it runs
			return;
		}
		changeQueued = true;
		SwingUtilities.invokeLater(() -> {
			// Cleared before the listeners run, so a change made during notification queues a
			// fresh one.
			changeQueued = false;
			for (Runnable listener : listeners) {
				listener.run();
			}
		});
	}
}
