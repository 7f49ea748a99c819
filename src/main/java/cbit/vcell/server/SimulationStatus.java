package cbit.vcell.server;

import cbit.vcell.server.SimulationJobStatus.SchedulerStatus;

import java.util.Arrays;
import java.util.Objects;

/**
 * The status of a simulation on the simulation server, made of the last report on each of its jobs. Until the
 * server has reported on a job its entry is null; a status whose start the client has asked for, before any
 * report, is a start request.
 */
public class SimulationStatus {
	private final SimulationJobStatus[] jobStatuses;
	private final boolean startRequested;

	private SimulationStatus(SimulationJobStatus[] jobStatuses, boolean startRequested) {
		this.jobStatuses = jobStatuses;
		this.startRequested = startRequested;
	}

	/**
	 * The status of a simulation of the given number of jobs just asked to start: no job reported yet. It has at
	 * least one job, as the run queue reads job 0 of every status.
	 */
	public static SimulationStatus startRequested(int jobCount) {
		return new SimulationStatus(new SimulationJobStatus[Math.max(1, jobCount)], true);
	}

	/** This status with the server's report on one job in place of the one before; no longer a start request. */
	public SimulationStatus withJobStatus(SimulationJobStatus jobStatus) {
		SimulationJobStatus[] next = jobStatuses.clone();
		next[jobStatus.getJobIndex()] = jobStatus;
		return new SimulationStatus(next, false);
	}

	/** The last report on a job, or null when there is none (or no such job). */
	public SimulationJobStatus getJobStatus(int jobIndex) {
		return jobIndex >= 0 && jobIndex < jobStatuses.length ? jobStatuses[jobIndex] : null;
	}

	public boolean isStartRequested() {
		return startRequested;
	}

	/** No job reported and no start asked for. */
	public boolean isNeverRan() {
		return !startRequested && reported() == 0;
	}

	/** Some jobs reported and others not yet, so the simulation as a whole cannot be told. */
	public boolean isUnknown() {
		long reported = reported();
		return reported > 0 && reported < jobStatuses.length;
	}

	/** Some job waiting or running. */
	public boolean isActive() {
		return has(SchedulerStatus.WAITING) || has(SchedulerStatus.RUNNING);
	}

	public boolean isRunning() {
		return has(SchedulerStatus.RUNNING);
	}

	public boolean isFailed() {
		return has(SchedulerStatus.FAILED);
	}

	/** The mean progress of the jobs (0 to 1): a completed job counts whole, an unreported one as not begun. */
	public double getProgress() {
		return Arrays.stream(jobStatuses).mapToDouble(job -> job == null ? 0
				: job.getSchedulerStatus() == SchedulerStatus.COMPLETED ? 1 : job.getProgress()).average().orElse(0);
	}

	/** In lower case: a failure (with the first failed job's reason) before running, waiting, stopped, completed. */
	public String getStatusString() {
		if (startRequested) {
			return "start requested";
		} else if (isNeverRan()) {
			return "never ran";
		} else if (isUnknown()) {
			return "unknown";
		}
		for (SimulationJobStatus job : jobStatuses) {
			if (job.getSchedulerStatus() == SchedulerStatus.FAILED) {
				return "failed: " + job.getFailureMessage();
			}
		}
		return isRunning() ? "running" : has(SchedulerStatus.WAITING) ? "waiting"
				: has(SchedulerStatus.STOPPED) ? "stopped" : "completed";
	}

	private long reported() {
		return Arrays.stream(jobStatuses).filter(Objects::nonNull).count();
	}

	private boolean has(SchedulerStatus schedulerStatus) {
		return Arrays.stream(jobStatuses).anyMatch(job -> job != null && job.getSchedulerStatus() == schedulerStatus);
	}
}
