package cbit.vcell.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cbit.vcell.client.server.ClientServerInfo;
import cbit.vcell.mapping.SimulationContext;
import cbit.vcell.solver.Simulation;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RunSimulationsTest {
	@TempDir
	Path folder;

	@AfterEach
	void clear() {
		System.clearProperty("vcell.database.folder");
		System.clearProperty("vcell.simulation.stepMillis");
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(10)) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
		}
	}

	private static Set<String> describe(SimulationRunQueue queue) {
		return queue.getRuns().stream().map(run -> run.getSimulation().getName() + " " + run.getWhere() + " "
				+ run.getStatus() + (run.getProgress() != null ? " with progress" : "")).collect(Collectors.toSet());
	}

	@Test
	void oneSimulationRunsOnTheServerAnotherLocallyAndStopEndsARunningOne() throws Exception {
		System.setProperty("vcell.database.folder", folder.toString());
		System.setProperty("vcell.simulation.stepMillis", "50");
		ClientRequestManager manager = new ClientRequestManager();
		manager.getClientServerManager().signUp(ClientServerInfo.createLoginInfo("runner", "pw"));
		SimulationContext app = new SimulationContext("app", SimulationContext.Application.NETWORK_DETERMINISTIC, null);
		Simulation onServer = app.addSimulation("on server", 2);
		Simulation local = app.addSimulation("local", 1);
		SimulationRunQueue queue = new SimulationRunQueue();
		ClientSimManager simManager = new ClientSimManager(null, queue);

		manager.runSimulations(simManager, new Simulation[] { onServer });
		simManager.runLocally(local);
		for (String running : List.of("on server SERVER Running", "local LOCAL Running")) {
			await(() -> describe(queue).contains(running + " with progress"));
		}
		await(() -> describe(queue).equals(Set.of("on server SERVER Completed", "local LOCAL Completed")));

		manager.runSimulations(simManager, new Simulation[] { onServer });
		await(() -> "Running".equals(queue.getRuns().get(0).getStatus()));
		manager.stopSimulations(simManager, new Simulation[] { onServer });
		await(() -> !queue.getRuns().get(0).isActive());
		assertEquals("Stopped", queue.getRuns().get(0).getStatus());
		assertEquals(2, queue.getRuns().size());
	}
}
