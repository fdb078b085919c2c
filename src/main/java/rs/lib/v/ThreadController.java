/*
 * Binds a Handler to one Looper, so that post queues runnables to run in order on that looper's
 * thread.
 */
package rs.lib.v;

import android.os.Handler;
import android.os.Looper;

public class ThreadController {
	private final Looper myLooper;
	private final Handler myHandler;

	public ThreadController(Looper looper) {
		myLooper = looper;
		myHandler = new Handler(looper);
	}

	public Thread getThread() {
		return myLooper.getThread();
	}

	public void post(Runnable runnable) {
		myHandler.post(runnable);
	}
}
