package org.calvotec.stubs.simulation;

import cbit.vcell.server.SimulationJobStatus;
import cbit.vcell.server.SimulationJobStatus.SchedulerStatus;
import cbit.vcell.solver.SimulationInfo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.calvotec.api.server.SimulationServer;
import org.calvotec.util.DataAccessException;
import org.calvotec.util.document.KeyValue;
import org.calvotec.util.document.User;

/**
 * Stand-in for the simulation server, a server that hands the jobs of submitted simulations to compute machines and
 * cannot be reached here. It solves nothing: each accepted job is reported as waiting, then runs for ten steps with
 * its progress rising by a tenth at each, then completes; stopping a submission ends its waiting and running jobs as
 * stopped. A step lasts the system property {@value #STEP_PROPERTY} in milliseconds (default 500). All its work is
 * done on one thread of its own, so the reports on a job come in order. Jobs are kept while the program runs.
 */
public class PlainSimulationServer implements SimulationServer {
	static final String STEP_PROPERTY = "vcell.simulation.stepMillis";
	private static final int RUNNING_STEPS = 10;

	private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(runnable -> {
		Thread thread = new Thread(runnable, "Simulation server");
		thread.setDaemon(true);
		return thread;
	});
	private final long stepMillis = Long.getLong(STEP_PROPERTY, 500);
	private final AtomicLong lastKey = new AtomicLong();
	/** Touched only on the clock's thread. */
	private final List<Submission> submissions = new ArrayList<>();

	/** One submitted simulation; its jobs move together, step 0 waiting, 1 to 10 running, 11 completed. */
	private final class Submission {
		final User user;
		final SimulationInfo info;
		final SimulationJobStatus[] jobs;
		final Consumer<SimulationJobStatus> listener;
		int step = 0;

		Submission(User user, SimulationInfo info, int jobCount, Consumer<SimulationJobStatus> listener) {
			this.user = user;
			this.info = info;
			this.jobs = new SimulationJobStatus[jobCount];
			this.listener = listener;
		}

		void tick() {
			step++;
			boolean running = step <= RUNNING_STEPS;
			boolean active = false;
			for (SimulationJobStatus job : jobs) {
				if (job.getSchedulerStatus().isActive()) {
					report(job.getJobIndex(), running ? SchedulerStatus.RUNNING : SchedulerStatus.COMPLETED,
							job.getSubmitDate(), running ? (step - 1) / (double) RUNNING_STEPS : 1);
					active = running;
				}
			}
			if (active) {
				clock.schedule(this::tick, stepMillis, TimeUnit.MILLISECONDS);
			}
		}

		void report(int jobIndex, SchedulerStatus status, Date submitted, double progress) {
			SimulationJobStatus next = new SimulationJobStatus(info, jobIndex, status, submitted, progress, null);
			jobs[jobIndex] = next;
			listener.accept(next);
		}
	}

	@Override
	public SimulationInfo submit(User user, String simulationName, String ownerName, int jobCount,
			Consumer<SimulationJobStatus> listener) throws DataAccessException {
		if (jobCount < 1) {
			throw new DataAccessException("Simulation '" + simulationName + "' has no jobs to run.");
		}
		SimulationInfo info = new SimulationInfo(new KeyValue(BigDecimal.valueOf(lastKey.incrementAndGet())),
				simulationName, ownerName);
		Date submitted = new Date();
		clock.execute(() -> {
			Submission submission = new Submission(user, info, jobCount, listener);
			submissions.add(submission);
			for (int i = 0; i < jobCount; i++) {
				submission.report(i, SchedulerStatus.WAITING, submitted, 0);
			}
			clock.schedule(submission::tick, stepMillis, TimeUnit.MILLISECONDS);
		});
		return info;
	}

	@Override
	public void stop(User user, SimulationInfo simulationInfo) {
		clock.execute(() -> submissions.stream()
				.filter(s -> s.info.getSimulationKey().equals(simulationInfo.getSimulationKey())
						&& s.user.getName().equals(user.getName()))
				.forEach(s -> Arrays.stream(s.jobs).filter(job -> job.getSchedulerStatus().isActive())
						.forEach(job -> s.report(job.getJobIndex(), SchedulerStatus.STOPPED, job.getSubmitDate(),
								job.getProgress()))));
	}

	@Override
	public List<SimulationJobStatus> getJobStatuses(User user) throws DataAccessException {
		try {
			return clock.submit(() -> submissions.stream().filter(s -> s.user.getName().equals(user.getName()))
					.flatMap(s -> Arrays.stream(s.jobs)).toList()).get();
		} catch (InterruptedException | ExecutionException e) {
			throw new DataAccessException("The simulation server did not answer.", e);
		}
	}
}
