package cbit.vcell.server;

import cbit.vcell.solver.SimulationInfo;

import java.util.Date;

/**
 * What the simulation server last reported of one job of a submitted simulation: where it stands, when it was
 * submitted, how far it has run (0 to 1) and, for a failed job, why.
 */
public class SimulationJobStatus {
	/** Where a job stands on the server. */
	public enum SchedulerStatus {
		WAITING, RUNNING, COMPLETED, STOPPED, FAILED;

		/** Whether the job is still to finish: waiting or running. */
		public boolean isActive() {
			return this == WAITING || this == RUNNING;
		}
	}

	private final SimulationInfo simulationInfo;
	private final int jobIndex;
	private final SchedulerStatus schedulerStatus;
	private final Date submitDate;
	private final double progress;
	private final String failureMessage;

	public SimulationJobStatus(SimulationInfo simulationInfo, int jobIndex, SchedulerStatus schedulerStatus,
			Date submitDate, double progress, String failureMessage) {
		this.simulationInfo = simulationInfo;
		this.jobIndex = jobIndex;
		this.schedulerStatus = schedulerStatus;
		this.submitDate = submitDate;
		this.progress = progress;
		this.failureMessage = failureMessage;
	}

	public SimulationInfo getSimulationInfo() {
		return simulationInfo;
	}

	public int getJobIndex() {
		return jobIndex;
	}

	public SchedulerStatus getSchedulerStatus() {
		return schedulerStatus;
	}

	public Date getSubmitDate() {
		return submitDate;
	}

	public double getProgress() {
		return progress;
	}

	/** Why the job failed; null unless it did. */
	public String getFailureMessage() {
		return failureMessage;
	}
}
