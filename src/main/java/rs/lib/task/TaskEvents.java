/*
 * Holds the callback type a BaseTask calls with itself when it finishes.
 */
package rs.lib.task;

public class TaskEvents {
	public interface OnFinishListener {
		void onFinish(Task task);
	}
}
