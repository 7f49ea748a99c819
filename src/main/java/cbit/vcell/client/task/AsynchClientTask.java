package cbit.vcell.client.task;

import java.util.Hashtable;

/**
 * One step of work run by {@link ClientTaskDispatcher}. The steps of one dispatch share a
 * table through which they hand on their results; a failure is kept there under "abort".
 */
public abstract class AsynchClientTask {

	/** The task type run on the event thread; the other types run off it. */
	static final int EVENT_THREAD = 3;

	private final String name;
	private final int taskType;
	private final boolean showPopup;
	private final boolean skipIfAbort;
	private final boolean skipIfCancel;

	/** A task that shows its progress and is skipped after a failure or a cancel. */
	public AsynchClientTask(String name, int taskType) {
		this(name, taskType, true, true, true);
	}

	/**
	 * @param taskType 3 to run on the event thread, any other type to run off it
	 * @param showPopup whether a progress window names the task while it runs off the event thread
	 * @param skipIfAbort whether the task is skipped once an earlier task has failed
	 * @param skipIfCancel whether the task is skipped once the user has cancelled an earlier task
	 */
	public AsynchClientTask(String name, int taskType, boolean showPopup, boolean skipIfAbort, boolean skipIfCancel) {
		this.name = name;
		this.taskType = taskType;
		this.showPopup = showPopup;
		this.skipIfAbort = skipIfAbort;
		this.skipIfCancel = skipIfCancel;
	}

	/** Does the task's work; what it throws is kept under "abort". */
	public abstract void run(Hashtable<String, Object> hashTable) throws Exception;

	String getName() {
		return name;
	}

	boolean runsOnEventThread() {
		return taskType == EVENT_THREAD;
	}

	boolean showsPopup() {
		return showPopup;
	}

	boolean skipsIfAbort() {
		return skipIfAbort;
	}

	boolean skipsIfCancel() {
		return skipIfCancel;
	}
}
