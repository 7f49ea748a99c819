package org.calvotec.api.server;

import cbit.vcell.server.SimulationJobStatus;
import cbit.vcell.solver.SimulationInfo;

import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Consumer;

import org.calvotec.util.DataAccessException;
import org.calvotec.util.document.User;

/**
 * The calls the client makes on the simulation server, which hands the jobs of submitted simulations to compute
 * machines. It reports each change of a job's status to the listener given at submission, from its own thread, in
 * the order the changes happen. Which implementation runs is the first one installed as a {@link ServiceLoader}
 * service of this interface ({@link #load()}).
 */
public interface SimulationServer {

	/** The installed server; a new one on every call. */
	static SimulationServer load() {
		return ServiceLoader.load(SimulationServer.class).findFirst()
				.orElseThrow(() -> new IllegalStateException("No simulation server is installed"));
	}

	/**
	 * Accepts a simulation's jobs for the user. Each job is reported first as waiting, then as it runs and ends.
	 *
	 * @param ownerName the name of what the simulation belongs to (an application or a MathModel)
	 * @return the server's record of this submission
	 * @throws DataAccessException when the server refuses the simulation
	 */
	SimulationInfo submit(User user, String simulationName, String ownerName, int jobCount,
			Consumer<SimulationJobStatus> listener) throws DataAccessException;

	/** Stops the waiting and running jobs of one of the user's submissions; each is then reported as stopped. */
	void stop(User user, SimulationInfo simulationInfo) throws DataAccessException;

	/** The last status of every job the user has submitted, in the order of submission. */
	List<SimulationJobStatus> getJobStatuses(User user) throws DataAccessException;
}
