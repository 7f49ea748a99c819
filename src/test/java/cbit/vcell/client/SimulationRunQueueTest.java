/*
 * Drives SimulationRunQueue directly, with no window, through server status updates for a two-job
 * simulation and local-run calls for a one-job simulation of the same application. JUnit builds a
 * new test instance for each test, so each test gets a fresh queue and sees only the runs its own
 * calls create. The tests check the order of runs by dispatch date, that a burst of changes
 * reaches a listener as one call on the Swing event thread, and the status text, progress and
 * failure state each run reports.
 */
package cbit.vcell.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cbit.vcell.mapping.SimulationContext;
import cbit.vcell.server.SimulationJobStatus;
import cbit.vcell.server.SimulationJobStatus.SchedulerStatus;
import cbit.vcell.server.SimulationStatus;
import cbit.vcell.solver.Simulation;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class SimulationRunQueueTest {
	private final SimulationContext app = new SimulationContext("app", SimulationContext.Application.NETWORK_DETERMINISTIC, null);
	private final Simulation two = app.addSimulation("two jobs", 2);
	private final Simulation one = app.addSimulation("one job", 1);
	private final SimulationRunQueue queue = new SimulationRunQueue();

	/**
	 * Gives each job index from 0 upward the same scheduler status, submit date, progress 0.5 and
	 * failure text. It goes on while a start is requested or index i already holds a job status.
	 */
	private static SimulationStatus status(SimulationStatus status, SchedulerStatus each, Date submitted, String failure) {
		for (int i = 0; status.isStartRequested() || status.getJobStatus(i) != null; i++) {
			status = status.withJobStatus(new SimulationJobStatus(null, i, each, submitted, 0.5, failure));
		}
		return status;
	}

	@Test
	void newestDispatchFirstTheEarliestJobDatesAServerRunAndARestartMovesItForward() {
		SimulationStatus started = SimulationStatus.startRequested(2);
		// Job 1 was submitted earlier, at 3000 ms, than job 0 at 5000 ms.
		SimulationStatus waiting = started.withJobStatus(new SimulationJobStatus(null, 0, SchedulerStatus.WAITING, new Date(5000), 0, null))
				.withJobStatus(new SimulationJobStatus(null, 1, SchedulerStatus.WAITING, new Date(3000), 0, null));
		queue.serverStatus(two, started);
		queue.serverStatus(two, waiting);
		// The local run starts after the server run, so newest-first order puts it at index 0.
		SimulationRunQueue.Run local = queue.localRunStarted(one);
		SimulationRunQueue.Run server = queue.getRuns().get(1);
		assertEquals(List.of(local, server), queue.getRuns());
		// The server run's dispatch date is its earliest job date, 3000 rather than 5000.
		assertEquals(new Date(3000), server.getDispatched());
		assertEquals("app", server.getOwnerName());

		// Completing both jobs and then sending a fresh start request restarts the run. Its new
		// dispatch date is now later than the local run's, so it moves to the front and is active
		// again.
		queue.serverStatus(two, status(waiting, SchedulerStatus.COMPLETED, new Date(3000), null));
		queue.serverStatus(two, started);
		assertEquals(List.of(server, local), queue.getRuns());
		assertTrue(server.isActive());
	}

	@Test
	void aBurstOfChangesIsOneNotificationOnTheEventThread() throws Exception {
		AtomicInteger onEventThread = new AtomicInteger();
		// Adds 1 per call on the event thread and 100 per call elsewhere, so any notification off
		// that thread makes the total 100 or more.
		queue.addChangeListener(() -> onEventThread.addAndGet(SwingUtilities.isEventDispatchThread() ? 1 : 100));
		// Three changes in one event-thread task: start, progress and end.
		SwingUtilities.invokeAndWait(() -> {
			SimulationRunQueue.Run run = queue.localRunStarted(one);
			queue.localProgress(run, 0.2, "Running");
			queue.localEnded(run, true, null);
		});
		// An empty task queued behind the first lets any notification that task scheduled run
		// before the count is read.
		SwingUtilities.invokeAndWait(() -> {});
		// The whole burst yields a single call.
		assertEquals(1, onEventThread.get());
		// A change made from the test thread still reaches the listener on the event thread, as
		// one more call.
		queue.localRunStarted(two);
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals(2, onEventThread.get());
	}

	@Test
	void activeCountsStatusAndFailureText() {
		SimulationStatus started = SimulationStatus.startRequested(2);
		queue.serverStatus(two, started.withJobStatus(new SimulationJobStatus(null, 0, SchedulerStatus.RUNNING, null, 0.5, null)));
		assertTrue(queue.getRuns().isEmpty(), "a status with jobs yet unreported is unknown");
		// The bare start request on its own creates the run.
		queue.serverStatus(two, started);
		SimulationRunQueue.Run server = queue.getRuns().get(0);
		assertTrue(server.isActive());
		assertEquals("Start requested", server.getStatus());

		// Job 0 running at 0.5 and job 1 completed at 1 give the mean progress (0.5 + 1) / 2 =
		// 0.75 checked below.
		SimulationStatus running = status(started, SchedulerStatus.RUNNING, null, null)
				.withJobStatus(new SimulationJobStatus(null, 1, SchedulerStatus.COMPLETED, null, 1, null));
		queue.serverStatus(two, running);
		assertEquals("Running", server.getStatus());
		assertEquals(0.75, server.getProgress());
		// One failed job makes the whole run failed and inactive, drops its progress, and puts the
		// job's failure text after "Failed: ".
		queue.serverStatus(two, running.withJobStatus(new SimulationJobStatus(null, 0, SchedulerStatus.FAILED, null, 0.5, "out of memory")));
		assertEquals("Failed: out of memory", server.getStatus());
		assertTrue(server.isFailed());
		assertFalse(server.isActive());
		assertNull(server.getProgress());

		SimulationRunQueue.Run local = queue.localRunStarted(one);
		// Progress above 1 is clamped to 1.0, and a null message keeps the "Starting..." text.
		queue.localProgress(local, 1.3, null);
		assertEquals(1.0, local.getProgress());
		assertEquals("Starting...", local.getStatus());
		// Ending unsuccessfully with no message counts as stopped, not failed; ending with a
		// message, as below, counts as a failure.
		queue.localEnded(local, false, null);
		assertEquals("Stopped", local.getStatus());
		assertFalse(local.isFailed() || local.isActive());
		SimulationRunQueue.Run broken = queue.localRunStarted(one);
		queue.localEnded(broken, false, "solver crashed");
		assertEquals("Failed: solver crashed", broken.getStatus());
		assertTrue(broken.isFailed());

		// Only the two local runs remain once the server runs are forgotten.
		queue.forgetServerRuns();
		assertEquals(2, queue.getRuns().size());
		assertFalse(queue.getRuns().contains(server));
	}
}
