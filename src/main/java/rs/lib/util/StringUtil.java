/*
 * Null-tolerant string equality, and unique strings made of the clock time and a synchronized
 * counter.
 */
package rs.lib.util;

public class StringUtil {
	private static long ourUniqueCounter = 0;

	public static boolean isEqual(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static synchronized String uniqueString() {
		return System.currentTimeMillis() + "_" + (++ourUniqueCounter);
	}
}
