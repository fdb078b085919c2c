package rs.lib.task;

import rs.lib.event.Event;

/**
 * A task is the event of its own signals: listeners cast the event to Task.
 */
public abstract class Task extends Event {
	public interface ErrorHandler {
		/**
		 * With retry true the task runs again and finishes again.
		 */
		void handleError(Exception e, boolean retry);
	}

	public float loaded = 0;
	public float total = 0;
	public ErrorHandler errorHandler;

	public Task getTask() {
		return this;
	}
}
