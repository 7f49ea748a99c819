package org.calvotec.stubs.simulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cbit.vcell.server.SimulationJobStatus;
import cbit.vcell.server.SimulationJobStatus.SchedulerStatus;
import cbit.vcell.solver.SimulationInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.calvotec.api.server.SimulationServer;
import org.calvotec.util.DataAccessException;
import org.calvotec.util.document.User;
import org.junit.jupiter.api.Test;

class PlainSimulationServerTest {
	private final User ann = new User("ann", null);
	private final BlockingQueue<SimulationJobStatus> reports = new LinkedBlockingQueue<>();

	private String next() throws InterruptedException {
		SimulationJobStatus job = reports.poll(5, TimeUnit.SECONDS);
		return job.getJobIndex() + " " + job.getSchedulerStatus() + " " + job.getProgress();
	}

	@Test
	void eachJobWaitsRunsWithRisingProgressAndCompletesAndStopEndsTheRest() throws Exception {
		System.setProperty(PlainSimulationServer.STEP_PROPERTY, "5");
		SimulationServer server = SimulationServer.load();
		System.clearProperty(PlainSimulationServer.STEP_PROPERTY);
		server.submit(ann, "sim", "app", 2, reports::add);
		List<String> expected = new ArrayList<>(List.of("0 WAITING 0.0", "1 WAITING 0.0"));
		for (int step = 0; step <= 10; step++) {
			String status = step < 10 ? " RUNNING " + step / 10.0 : " COMPLETED 1.0";
			expected.addAll(List.of("0" + status, "1" + status));
		}
		for (String report : expected) {
			assertEquals(report, next());
		}

		SimulationInfo stopped = server.submit(ann, "sim", "app", 1, reports::add);
		assertEquals("0 WAITING 0.0", next());
		assertEquals("0 RUNNING 0.0", next());
		server.stop(new User("bob", null), stopped);
		server.stop(ann, stopped);
		while (!next().contains("STOPPED")) {
			// the steps taken before the stop
		}
		assertEquals(null, reports.poll(100, TimeUnit.MILLISECONDS));
		assertEquals(List.of(SchedulerStatus.COMPLETED, SchedulerStatus.COMPLETED, SchedulerStatus.STOPPED),
				server.getJobStatuses(ann).stream().map(SimulationJobStatus::getSchedulerStatus).toList());
		assertTrue(server.getJobStatuses(new User("bob", null)).isEmpty());
		assertThrows(DataAccessException.class, () -> server.submit(ann, "empty", "app", 0, reports::add));
	}
}
