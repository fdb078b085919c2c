/*
 * Static helpers that read values out of a weather request node held as JSON: download times,
 * whether the node is empty, and the HTTP max-age. They also compute an update delay in seconds.
 * None keeps state.
 */
package yo.lib.model.weather;

import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.AppLog;
import rs.lib.data.JsonUtils;
import rs.lib.time.TimeUtil;

public class RequestNodeAccess {
	public static final String SUCCESSFUL_DOWNLOAD_TIME = "successfulDownloadTime";
	private static final String MAX_AGE = "maxAge";
	private static final String HTTP_HEADERS = "httpHeaders";
	public static final String DOWNLOAD_TIME = "downloadTime";
	private static final int HTTP_CACHE_CAP_SEC = 65;
	private static final int DEFAULT_UPDATE_DELAY_SEC = 1800;

	/**
	 * -1 marks a missing value and yields 1800; any other value gets 65 added, so 100 gives 165.
	 */
	public static long getUpdateDelaySec(long latestSuccessfulDownloadTimeSec) {
		if (latestSuccessfulDownloadTimeSec == -1) {
			return DEFAULT_UPDATE_DELAY_SEC;
		} else {
			return latestSuccessfulDownloadTimeSec + HTTP_CACHE_CAP_SEC;
		}
	}

	/**
	 * type is the key to read, such as DOWNLOAD_TIME or SUCCESSFUL_DOWNLOAD_TIME. It returns null
	 * when TimeUtil.parse yields null, and a time later than now is clamped to the current time.
	 * The logged delta is negative in that case.
	 */
	public static Date parseDownloadGmt(JSONObject requestNode, String type) {
		Date result = null;
			String gmt = JsonUtils.getString(requestNode, type);
			result = TimeUtil.parse(gmt);
			if (result == null) {
				return null;
			}
			Date now = TimeUtil.now();
			long millis = now.getTime();
			long resultMillis = result.getTime();
			if (resultMillis > millis) {
				AppLog.warning("RequestNodeAccess, downloadTime is in the future, delta = " + (millis - resultMillis) / 1000 + "s");
				return new Date();
			}
		return result;
	}

	// a node with at most one key besides "error" counts as empty
	public static boolean isEmpty(JSONObject object) {
		Iterator<String> keys = object.keys();
		boolean isEmpty = true;
		boolean nonErrorKeyFound = false;
		// Keys named "error" are skipped; the loop stops at the second other key. For example,
		// {"error","a"} stays empty, while {"a","b"} sets isEmpty to false on "b".
		while (keys.hasNext()) {
			String key = keys.next();
			if ("error".equals(key)) {
				continue;
			}
			if (nonErrorKeyFound) {
				isEmpty = false;
				break;
			}
			nonErrorKeyFound = true;
		}
		return isEmpty;
	}

	/**
	 * Returns -1 when "httpHeaders" is absent or not an object, or when "maxAge" is rejected by
	 * Integer.parseInt. That includes null, which goes to the catch and logs the whole node.
	 */
	public static int getHttpCacheAgeSec(JSONObject requestNode) {
		if (requestNode.has(HTTP_HEADERS)) {
			JSONObject httpHeaders = null;
			try {
				httpHeaders = requestNode.getJSONObject(HTTP_HEADERS);
			} catch (JSONException e) {
				return -1;
			}
			if (httpHeaders == null) {
				return -1;
			}
			try {
				String maxAge = JsonUtils.getString(httpHeaders, MAX_AGE);
				return Integer.parseInt(maxAge);
			} catch (NumberFormatException e) {
				AppLog.warning("RequestNodeAccess.getHttpCacheAgeSec(), " + MAX_AGE + " missing");
				AppLog.info("requestNode...\n" + requestNode.toString());
				return -1;
			}
		}
		return -1;
	}
}
