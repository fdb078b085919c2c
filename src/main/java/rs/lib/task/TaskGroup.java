package rs.lib.task;

import java.util.ArrayList;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

/**
 * Runs its tasks, the plain ones one after another and the "parallel" ones at once beside them,
 * and finishes when all have.
 */
public class TaskGroup extends BaseTask {
	private final ArrayList<BaseTask> myQueue = new ArrayList<>();
	private final ArrayList<BaseTask> myParallel = new ArrayList<>();
	private final ArrayList<BaseTask> myRunning = new ArrayList<>();
	private BaseTask myCurrent;

	private EventListener onChildFinish = new EventListener() {
		@Override
		public void onEvent(Event e) {
			BaseTask task = (BaseTask) e;
			task.onFinishSignal.remove(this);
			myRunning.remove(task);
			if (task == myCurrent) {
				myCurrent = null;
			}
			next();
		}
	};

	public void add(BaseTask task) {
		add(task, false, null);
	}

	public void add(BaseTask task, boolean shareProgress, String mode) {
		if ("parallel".equals(mode)) {
			myParallel.add(task);
			if (isRunning()) {
				launch(task);
				task.start();
			}
			return;
		}
		myQueue.add(task);
		if (isRunning()) {
			next();
		}
	}

	@Override
	protected void doStart() {
		// All are registered before any starts, so one that finishes at once can't end the group.
		ArrayList<BaseTask> parallel = new ArrayList<>(myParallel);
		for (BaseTask task : parallel) {
			launch(task);
		}
		for (BaseTask task : parallel) {
			task.start();
		}
		next();
	}

	private void launch(BaseTask task) {
		myRunning.add(task);
		task.onFinishSignal.add(onChildFinish);
	}

	private void next() {
		if (!isRunning() || isCancelled()) {
			return;
		}
		if (myCurrent == null && !myQueue.isEmpty()) {
			myCurrent = myQueue.remove(0);
			launch(myCurrent);
			myCurrent.start();
			return;
		}
		if (myCurrent == null && myRunning.isEmpty()) {
			done();
		}
	}

	@Override
	protected void doCancel() {
		for (BaseTask task : new ArrayList<>(myRunning)) {
			task.cancel();
		}
	}
}
