package rs.lib.action;

import rs.lib.AppHost;

/**
 * Runs its runnable once on the main thread for all the requests made before that run.
 */
public class ValidateAction {
	private final Runnable myRunnable;
	private final String myName;
	private boolean myIsPending = false;

	private final Runnable run = new Runnable() {
		@Override
		public void run() {
			perform();
		}
	};

	public ValidateAction(Runnable runnable, String name) {
		myRunnable = runnable;
		myName = name;
	}

	public synchronized void request() {
		if (myIsPending) {
			return;
		}
		myIsPending = true;
		AppHost.geti().mainThreadController.post(run);
	}

	/**
	 * Runs a pending request at once; the posted run then finds nothing pending.
	 */
	public void perform() {
		synchronized (this) {
			if (!myIsPending) {
				return;
			}
			myIsPending = false;
		}
		myRunnable.run();
	}

	@Override
	public String toString() {
		return "[ValidateAction] " + myName;
	}
}
