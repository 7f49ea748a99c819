/*
 * Checks ClientTaskDispatcher's ordering: which thread each task type runs on, which tasks still
 * run after a failure, and when the final window runs. task() wraps a lambda in an
 * AsynchClientTask that logs its name to ran, and finalWindow() registers a runnable that logs and
 * releases the done latch, which each test awaits.
 */
package cbit.vcell.client.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ClientTaskDispatcherTest {

	private interface Body {
		void run(Hashtable<String, Object> hash) throws Exception;
	}

	/**
	 * Thread-safe list, because tasks append from worker threads and from the event thread.
	 */
	private final List<String> ran = new CopyOnWriteArrayList<>();
	private final CountDownLatch done = new CountDownLatch(1);

	private AsynchClientTask task(String name, int type, boolean skipIfAbort, Body body) {
		return new AsynchClientTask(name, type, false, skipIfAbort, true) {
			@Override
			public void run(Hashtable<String, Object> hash) throws Exception {
				// The suffix records whether the task ran on the event thread, and the expected
				// lists compare these strings exactly.
				ran.add(name + (SwingUtilities.isEventDispatchThread() ? " on the event thread" : ""));
				body.run(hash);
			}
		};
	}

	private AsynchClientTask finalWindow() {
		return task("set final", 0, false, hash -> ClientTaskDispatcher.setFinalWindow(hash, () -> {
			ran.add("final" + (SwingUtilities.isEventDispatchThread() ? " on the event thread" : ""));
			done.countDown();
		}));
	}

	@Test
	void tasksRunInOrderTypeThreeOnTheEventThreadAndTheFinalWindowLast() throws Exception {
		ClientTaskDispatcher.dispatch(null, new Hashtable<>(), new AsynchClientTask[] {
			finalWindow(), task("one", 0, true, hash -> {}), task("two", 3, true, hash -> {}), task("three", 1, true, hash -> {})});
		// Only the type-3 task and the final window run on the event thread, and the final window
		// runs last even though it was set first.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals(List.of("set final", "one", "two on the event thread", "three", "final on the event thread"), ran);
	}

	@Test
	void aFailureIsStoredAndOnlyTasksThatOptInStillRun() throws Exception {
		Object[] seen = new Object[1];
		// After fails throws, skipped is passed over because it skips on abort, while handles and
		// set final, which do not skip, still run.
		ClientTaskDispatcher.dispatch(null, new Hashtable<>(), new AsynchClientTask[] {
			task("fails", 0, true, hash -> {
				throw new IllegalStateException("disk full");
			}),
			task("skipped", 0, true, hash -> {}),
			// Takes the failure out of the table, so that nothing is left to show.
			task("handles", 3, false, hash -> seen[0] = hash.remove("abort")),
			finalWindow()}, false);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals(List.of("fails", "handles on the event thread", "set final", "final on the event thread"), ran);
		assertEquals("disk full", ((Throwable) seen[0]).getMessage());
	}

	@Test
	void aFailureLeftIsShownBeforeTheFinalWindow() throws Exception {
		ClientTaskDispatcher.dispatch(null, new Hashtable<>(), new AsynchClientTask[] {
			finalWindow(), task("fails", 0, true, hash -> {
				throw new IllegalStateException("disk full");
			})});
		JDialog error = null;
		// Polls for up to 200 × 50 ms = 10 s for a showing dialog whose option pane carries the
		// failure's message.
		for (int i = 0; i < 200 && error == null; i++) {
			Thread.sleep(50);
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog dialog && dialog.isShowing()
						&& dialog.getContentPane().getComponent(0) instanceof JOptionPane pane
						&& "disk full".equals(pane.getMessage())) {
					error = dialog;
				}
			}
		}
		assertTrue(error != null, "the error is shown");
		// The final window waits until the error dialog is closed; disposing it on the event
		// thread lets the final window run and release the latch.
		assertFalse(ran.contains("final on the event thread"));
		JDialog shown = error;
		SwingUtilities.invokeLater(shown::dispose);
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}
}
