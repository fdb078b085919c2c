package rs.lib.task;

import rs.lib.AppException;
import rs.lib.AppLog;
import rs.lib.event.Signal;

public class BaseTask extends Task {
	private static int ourUinCounter = 0;

	public Signal onProgressSignal = new Signal();
	public Signal onFinishSignal = new Signal();
	public TaskEvents.OnFinishListener onFinishCallback;

	protected String myName;
	protected String myLabel;
	private final int myUin;
	private Thread myThread;
	private boolean myIsRunning = false;
	private boolean myIsCancelled = false;
	private boolean myIsFinished = false;
	private boolean myIsWorking = false;
	private AppException myError;

	public BaseTask() {
		myUin = ++ourUinCounter;
		errorHandler = new ErrorHandler() {
			@Override
			public void handleError(Exception e, boolean retry) {
				if (retry) {
					start();
				} else {
					AppLog.logException(e);
				}
			}
		};
	}

	/**
	 * When doNeed() is false the task finishes at once, successfully, without work: doStart and
	 * doFinish are not called.
	 */
	public void start() {
		if (myIsRunning) {
			throw new RuntimeException("Task is already running, " + this);
		}
		myIsRunning = true;
		myIsFinished = false;
		myIsCancelled = false;
		myError = null;
		myIsWorking = doNeed();
		if (!myIsWorking) {
			done();
			return;
		}
		doStart();
	}

	public void cancel() {
		if (!myIsRunning) {
			return;
		}
		myIsCancelled = true;
		doCancel();
		finish();
	}

	protected void progress(float loaded, float total) {
		this.loaded = loaded;
		this.total = total;
		onProgressSignal.dispatch(this);
	}

	protected void done() {
		finish();
	}

	protected void errorFinish(AppException e) {
		myError = e;
		finish();
	}

	/**
	 * Finishes once a run. The owner's onFinishCallback runs before the signal's listeners, so a
	 * group that holds the task finishes after the owner took the result. A finish with an error
	 * that no listener handled (preventDefault) goes to the error handler without retry.
	 */
	private void finish() {
		if (!myIsRunning) {
			return;
		}
		myIsRunning = false;
		myIsFinished = true;
		resetDefaultPrevented();
		if (myIsWorking) {
			doFinish(this);
		}
		if (onFinishCallback != null) {
			onFinishCallback.onFinish(this);
		}
		onFinishSignal.dispatch(this);
		if (myError != null && !myIsCancelled && !isDefaultPrevented()) {
			errorHandler.handleError(myError, false);
		}
	}

	protected void doStart() {
	}

	protected boolean doNeed() {
		return true;
	}

	protected void doFinish(Task e) {
	}

	/**
	 * Called before the cancelled task finishes, for tasks that hold work.
	 */
	protected void doCancel() {
	}

	public void dispose() {
		cancel();
		onFinishCallback = null;
	}

	public boolean isRunning() {
		return myIsRunning;
	}

	public boolean isCancelled() {
		return myIsCancelled;
	}

	public boolean isSuccess() {
		return myIsFinished && !myIsCancelled && myError == null;
	}

	public AppException getError() {
		return myError;
	}

	public String getName() {
		return myName;
	}

	public void setName(String value) {
		myName = value;
	}

	public int getUin() {
		return myUin;
	}

	public void setThread(Thread thread) {
		myThread = thread;
	}

	@Override
	public String toString() {
		return "[" + getClass().getSimpleName() + "] " + myName + ", uin=" + myUin;
	}
}
