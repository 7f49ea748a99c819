package cbit.vcell.client;

import cbit.vcell.server.SimulationJobStatus;
import cbit.vcell.server.SimulationJobStatus.SchedulerStatus;
import cbit.vcell.server.SimulationStatus;
import cbit.vcell.solver.Simulation;
import cbit.vcell.solver.SimulationInfo;

import java.awt.Component;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.calvotec.api.server.SimulationServer;
import org.calvotec.util.DataAccessException;
import org.calvotec.util.document.User;

/**
 * Runs a document window's simulations and follows their status: on the simulation server (the request manager
 * submits them), or on this computer. The local solvers are outside programs, so a local run is the plain
 * simulation server run inside the client. Every report on a job is folded into its simulation's
 * {@link SimulationStatus} and handed to the window's {@link SimulationRunQueue}.
 */
public class ClientSimManager {
	private static final Logger lg = LogManager.getLogger(ClientSimManager.class);
	/** The person at this computer, whose local runs these are. */
	private static final User LOCAL_USER = new User(System.getProperty("user.name"), null);

	private final Component component;
	private final SimulationRunQueue runQueue;
	private final SimulationServer localSolver = SimulationServer.load();
	/** The latest server submission of each simulation. Guarded by this, as is localSubmissions. */
	private final Map<Simulation, Submission> serverSubmissions = new IdentityHashMap<>();
	private final List<Submission> localSubmissions = new ArrayList<>();

	/** One submission of a simulation's jobs, with their status so far; a local one has its own run in the queue. */
	private final class Submission implements Consumer<SimulationJobStatus> {
		final Simulation simulation;
		final SimulationRunQueue.Run localRun;
		volatile SimulationInfo info = null;
		SimulationStatus status;

		Submission(Simulation simulation, SimulationRunQueue.Run localRun) {
			this.simulation = simulation;
			this.localRun = localRun;
			this.status = SimulationStatus.startRequested(simulation.getJobCount());
		}

		@Override
		public void accept(SimulationJobStatus jobStatus) {
			SimulationStatus next;
			synchronized (ClientSimManager.this) {
				if (localRun == null && serverSubmissions.get(simulation) != this) {
					// a later submission of the simulation has taken this one's place in the queue
					return;
				}
				next = status = status.withJobStatus(jobStatus);
			}
			if (localRun == null) {
				runQueue.serverStatus(simulation, next);
			} else if (next.isRunning()) {
				runQueue.localProgress(localRun, next.getProgress(), "Running");
			} else if (!next.isActive() && !next.isUnknown()) {
				runQueue.localEnded(localRun, "completed".equals(next.getStatusString()), failure(next));
			}
		}
	}

	public ClientSimManager(Component component, SimulationRunQueue runQueue) {
		this.component = component;
		this.runQueue = runQueue;
	}

	/** The window the simulations are run from. */
	public Component getComponent() {
		return component;
	}

	/** Runs the simulation on this computer, as a new local run in the queue. */
	public void runLocally(Simulation simulation) {
		Submission submission = new Submission(simulation, runQueue.localRunStarted(simulation));
		synchronized (this) {
			localSubmissions.add(submission);
		}
		submit(localSolver, LOCAL_USER, submission);
	}

	/** Submits the simulations to the server for the user; one the server refuses is shown as failed. */
	void runOnServer(SimulationServer server, User user, Simulation[] simulations) {
		for (Simulation simulation : simulations) {
			Submission submission = new Submission(simulation, null);
			synchronized (this) {
				serverSubmissions.put(simulation, submission);
			}
			runQueue.serverStatus(simulation, submission.status);
			submit(server, user, submission);
		}
	}

	/** Stops the simulations' local runs, and their server runs when a user is signed in (null otherwise). */
	void stop(SimulationServer server, User user, Simulation[] simulations) throws DataAccessException {
		for (Simulation simulation : simulations) {
			List<Submission> local;
			Submission onServer;
			synchronized (this) {
				local = localSubmissions.stream().filter(s -> s.simulation == simulation && s.info != null).toList();
				onServer = serverSubmissions.get(simulation);
			}
			for (Submission submission : local) {
				localSolver.stop(LOCAL_USER, submission.info);
			}
			if (user != null && onServer != null && onServer.info != null) {
				server.stop(user, onServer.info);
			}
		}
	}

	private static void submit(SimulationServer server, User user, Submission submission) {
		Simulation simulation = submission.simulation;
		try {
			submission.info = server.submit(user, simulation.getName(), simulation.getSimulationOwner().getName(),
					simulation.getJobCount(), submission);
		} catch (DataAccessException e) {
			lg.warn("Simulation {} was refused: {}", simulation.getName(), e.getMessage());
			for (int i = 0; i < Math.max(1, simulation.getJobCount()); i++) {
				submission.accept(new SimulationJobStatus(null, i, SchedulerStatus.FAILED, null, 0, e.getMessage()));
			}
		}
	}

	/** The reason the first failed job gives, or null when none failed. */
	private static String failure(SimulationStatus status) {
		for (int i = 0; status.getJobStatus(i) != null; i++) {
			if (status.getJobStatus(i).getSchedulerStatus() == SchedulerStatus.FAILED) {
				return status.getJobStatus(i).getFailureMessage();
			}
		}
		return null;
	}
}
