/*
 * Holds the main-thread controller and an analytics tracker. The constructor stores itself as the
 * instance that geti() returns, so geti() gives null until one is built, and each later
 * construction replaces it.
 */
package rs.lib;

import android.os.Looper;

import com.google.android.gms.analytics.Tracker;

import rs.lib.v.ThreadController;

/**
 * Process-wide host services, created by the Application at start.
 */
public class AppHost {
	private static AppHost ourInstance;

	public ThreadController mainThreadController;
	public Tracker tracker;

	public static AppHost geti() {
		return ourInstance;
	}

	public AppHost() {
		mainThreadController = new ThreadController(Looper.getMainLooper());
		tracker = new Tracker();
		ourInstance = this;
	}
}
