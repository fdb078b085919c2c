package rs.lib.time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * GMT times are Dates whose local wall clock reads the GMT time.
 */
public class TimeUtil {
	private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	private static int ourGmtCorrection = 0;

	/**
	 * Null for a null or malformed text.
	 */
	public static Date parse(String text) {
		if (text == null) {
			return null;
		}
		try {
			return new SimpleDateFormat(FORMAT, Locale.US).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * A NaN time zone (hours) keeps the default one.
	 */
	public static String format(Date date, float timeZone) {
		SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.US);
		if (!Float.isNaN(timeZone)) {
			format.setTimeZone(new java.util.SimpleTimeZone(Math.round(timeZone * 3600000), "GMT"));
		}
		return format.format(date);
	}

	/**
	 * The device's GMT wall clock plus the GMT correction.
	 */
	public static Date now() {
		long millis = System.currentTimeMillis();
		millis -= TimeZone.getDefault().getOffset(millis);
		return new Date(millis + ourGmtCorrection * 60000L);
	}

	public static long toMinutes(Date date) {
		return date.getTime() / 60000;
	}

	public static int getGmtCorrection() {
		return ourGmtCorrection;
	}

	public static void setGmtCorrection(int minutes) {
		ourGmtCorrection = minutes;
	}
}
