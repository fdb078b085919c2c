/*
 * Event of type "task" whose data and getTask() both give the task it wraps.
 */
package rs.lib.t;

import rs.lib.event.Event;
import rs.lib.task.Task;

public class TaskEvent extends Event {
	private final Task myTask;

	public TaskEvent(Task task) {
		super("task", task);
		myTask = task;
	}

	public Task getTask() {
		return myTask;
	}
}
