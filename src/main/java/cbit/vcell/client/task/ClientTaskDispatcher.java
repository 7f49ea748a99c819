package cbit.vcell.client.task;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.calvotec.util.UserCancelException;
import org.calvotec.util.gui.DialogUtils;

/**
 * Runs a list of {@link AsynchClientTask}s in order on a thread of its own, each of type 3 on the
 * event thread. A task's failure is kept in the shared table under "abort"; later tasks that do
 * not skip after a failure (or a cancel) still run. When all are done, a failure still under
 * "abort" is shown to the user, and last the final window set by a task runs.
 */
public final class ClientTaskDispatcher {

	private static final Logger lg = LogManager.getLogger(ClientTaskDispatcher.class);

	/** The table key under which a task's failure is kept. */
	private static final String ABORT = "abort";
	private static final String FINAL_WINDOW = "finalWindow";

	private ClientTaskDispatcher() {
	}

	/** Runs the tasks for the requester, showing progress for the tasks that ask for it. */
	public static void dispatch(Component requester, Hashtable<String, Object> hash, AsynchClientTask[] tasks) {
		dispatch(requester, hash, tasks, true);
	}

	/**
	 * Runs the tasks for the requester.
	 *
	 * @param showProgress whether tasks that ask for a progress window get one
	 */
	public static void dispatch(Component requester, Hashtable<String, Object> hash, AsynchClientTask[] tasks,
			boolean showProgress) {
		String name = tasks.length > 0 ? tasks[0].getName() : "no tasks";
		Thread thread = new Thread(() -> runAll(requester, hash, tasks, showProgress), "ClientTaskDispatcher: " + name);
		thread.start();
	}

	/** Sets what runs on the event thread once every task is done. */
	public static void setFinalWindow(Hashtable<String, Object> hash, Runnable finalWindow) {
		hash.put(FINAL_WINDOW, finalWindow);
	}

	/** The failure in words for the user: the first message found along its causes. */
	public static String describeFailure(Throwable failure) {
		for (Throwable t = failure; t != null; t = t.getCause()) {
			if (t.getMessage() != null && !t.getMessage().isBlank()) {
				return t.getMessage();
			}
		}
		return failure.getClass().getSimpleName();
	}

	private static void runAll(Component requester, Hashtable<String, Object> hash, AsynchClientTask[] tasks,
			boolean showProgress) {
		for (AsynchClientTask task : tasks) {
			Object abort = hash.get(ABORT);
			if (abort instanceof UserCancelException ? task.skipsIfCancel() : abort != null && task.skipsIfAbort()) {
				lg.debug("Skipping {} after {}", task.getName(), abort);
				continue;
			}
			if (task.runsOnEventThread()) {
				onEventThread(() -> run(task, hash));
			} else {
				JDialog progress = showProgress && task.showsPopup() ? showProgress(requester, task.getName()) : null;
				try {
					run(task, hash);
				} finally {
					if (progress != null) {
						SwingUtilities.invokeLater(progress::dispose);
					}
				}
			}
		}
		onEventThread(() -> {
			if (hash.get(ABORT) instanceof Throwable failure && !(failure instanceof UserCancelException)) {
				DialogUtils.showErrorDialog(requester, describeFailure(failure), failure);
			}
			if (hash.remove(FINAL_WINDOW) instanceof Runnable finalWindow) {
				try {
					finalWindow.run();
				} catch (RuntimeException e) {
					lg.error("The final window failed", e);
					DialogUtils.showErrorDialog(requester, describeFailure(e), e);
				}
			}
		});
	}

	private static void run(AsynchClientTask task, Hashtable<String, Object> hash) {
		try {
			task.run(hash);
		} catch (UserCancelException e) {
			hash.put(ABORT, e);
		} catch (Throwable e) {
			lg.error("Task '{}' failed", task.getName(), e);
			hash.put(ABORT, e);
		}
	}

	private static void onEventThread(Runnable action) {
		try {
			SwingUtilities.invokeAndWait(action);
		} catch (InvocationTargetException e) {
			lg.error("Failed on the event thread", e.getCause());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** A small window naming the task, owned by the requester's window. */
	private static JDialog showProgress(Component requester, String name) {
		JDialog[] dialog = new JDialog[1];
		onEventThread(() -> {
			Window owner = requester == null ? null
					: requester instanceof Window window ? window : SwingUtilities.getWindowAncestor(requester);
			dialog[0] = new JDialog(owner, "Working");
			JProgressBar bar = new JProgressBar();
			bar.setIndeterminate(true);
			JPanel content = new JPanel(new BorderLayout(0, 8));
			content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
			content.add(new JLabel(name), BorderLayout.NORTH);
			content.add(bar, BorderLayout.CENTER);
			dialog[0].setContentPane(content);
			dialog[0].pack();
			dialog[0].setLocationRelativeTo(owner);
			dialog[0].setVisible(true);
		});
		return dialog[0];
	}
}
