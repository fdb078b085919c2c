package rs.lib.util;

public class UidUtils {
	/**
	 * One id for each millisecond.
	 */
	public static String fromMillis(long millis) {
		return Long.toString(millis);
	}
}
