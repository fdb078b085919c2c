/*
 * Counts ticks on a main-looper Handler, reschedules itself after each tick until the count is
 * reached, and sends a tick event to the onTick listeners.
 */
package rs.lib.util;

import android.os.Handler;
import android.os.Looper;

import rs.lib.event.Event;
import rs.lib.event.Signal;

/**
 * Ticks on the main looper, repeatCount times (0: until stopped), delay ms apart.
 */
public class Timer {
	public Signal onTick = new Signal();
	private final Handler myHandler = new Handler(Looper.getMainLooper());
	private long myDelay;
	private final int myRepeatCount;
	private int myTickCount;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			myTickCount++;
			// Rescheduled before the dispatch, so a listener that calls stop() cancels the next
			// tick. With repeatCount 3, ticks 1 and 2 reschedule and tick 3 does not.
			if (myRepeatCount == 0 || myTickCount < myRepeatCount) {
				myHandler.postDelayed(this, myDelay);
			}
			onTick.dispatch(new Event("tick", null));
		}
	};

	public Timer(long delay, int repeatCount) {
		myDelay = delay;
		myRepeatCount = repeatCount;
	}

	public void setDelay(long value) {
		// Takes effect at the next reschedule; a tick already posted keeps its old delay.
		myDelay = value;
	}

	public long getDelay() {
		return myDelay;
	}

	public void start() {
		// Clears any pending tick so a restart never runs two chains, then restarts the count at
		// zero.
		stop();
		myTickCount = 0;
		myHandler.postDelayed(tick, myDelay);
	}

	public void stop() {
		myHandler.removeCallbacks(tick);
	}
}
