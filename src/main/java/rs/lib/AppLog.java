/*
 * Thin wrappers over Android's Log. They write under the tag "rs" unless a tag is passed, at the
 * debug, info, warn, error and wtf levels. The info overload with a format runs String.format on
 * its arguments first. The public flags are only stored here, and none of these methods reads
 * them.
 */
package rs.lib;

import android.util.Log;

public class AppLog {
	private static final String TAG = "rs";
	public static boolean isOn = false;
	public static boolean isDebug = false;
	public static boolean logLoadUrl = false;
	public static boolean logDownloadUrl = false;

	public static void log(String msg) {
		Log.d(TAG, msg);
	}

	public static void log(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void info(String msg) {
		Log.i(TAG, msg);
	}

	public static void info(String tag, String format, Object... args) {
		Log.i(tag, String.format(format, args));
	}

	public static void warning(String msg) {
		Log.w(TAG, msg);
	}

	public static void error(String msg) {
		Log.e(TAG, msg);
	}

	public static void severe(String msg) {
		Log.wtf(TAG, msg);
	}

	public static void logException(Throwable e) {
		Log.e(TAG, String.valueOf(e), e);
	}
}
