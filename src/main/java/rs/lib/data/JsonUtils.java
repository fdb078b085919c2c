/*
 * Typed getters and setters for org.json objects, plus helpers for files and streams. The getters
 * read each value as text through JsonUtil, so slash paths work and a missing value falls back to
 * a default. The put methods all go through one helper that rethrows JSONException unchecked.
 * Reading collects the whole stream before decoding it as UTF-8 and parsing it. Writing serializes
 * with toJsonString.
 */
package rs.lib.data;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.AppLog;
import rs.lib.json.JsonUtil;

public class JsonUtils {
	public static String getString(JSONObject json, String key) {
		return JsonUtil.getString(json, key);
	}

	public static JSONObject getObject(JSONObject json, String key) {
		return JsonUtil.getObject(json, key);
	}

	public static int getInt(JSONObject json, String key, int defaultValue) {
		String value = JsonUtil.getString(json, key);
		if (value == null) {
			return defaultValue;
		}
		try {
			// The text is parsed as a double and rounded half up, so "2.5" gives 3, "-2.5" gives
			// -2 and "7" gives 7. Text that is not a number returns the default.
			return (int) Math.round(Double.parseDouble(value));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static boolean getBoolean(JSONObject json, String key, boolean defaultValue) {
		String value = JsonUtil.getString(json, key);
		// parseBoolean is true only for "true" in any letter case, so "yes" or "1" give false
		// rather than the default. Only a missing or JSON-null value gives the default.
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}

	/**
	 * NaN when the value is absent or not a number.
	 */
	public static float getFloat(JSONObject json, String key) {
		String value = JsonUtil.getString(json, key);
		if (value == null) {
			return Float.NaN;
		}
		try {
			return Float.parseFloat(value);
		} catch (NumberFormatException e) {
			return Float.NaN;
		}
	}

	public static void putString(JSONObject json, String key, String value) {
		put(json, key, value);
	}

	public static void putInt(JSONObject json, String key, int value) {
		put(json, key, value);
	}

	public static void putBoolean(JSONObject json, String key, boolean value) {
		put(json, key, value);
	}

	public static void putDouble(JSONObject json, String key, double value) {
		put(json, key, value);
	}

	/**
	 * Returns the new child.
	 */
	public static JSONObject putObject(JSONObject json, String key) {
		// The child is stored empty and returned, so the caller fills it in place inside json.
		JSONObject child = new JSONObject();
		put(json, key, child);
		return child;
	}

	public static void saveToFile(File file, JSONObject json) throws IOException {
		// The file is created or truncated, then closed by try-with-resources. Failures propagate
		// as IOException, unlike in saveToStream.
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(toJsonString(json).getBytes(StandardCharsets.UTF_8));
		}
	}

	public static void saveToStream(OutputStream out, JSONObject json) {
		try {
			// The caller's stream is flushed but not closed, and a write failure is only logged,
			// so the caller doesn't see it.
			out.write(toJsonString(json).getBytes(StandardCharsets.UTF_8));
			out.flush();
		} catch (IOException e) {
			AppLog.logException(e);
		}
	}

	public static JSONObject readFromStream(InputStream in) throws IOException, JSONException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		// Reads to the end without closing the stream. Decoding only after all bytes are gathered
		// keeps a multi-byte UTF-8 character that is split across two 8192-byte reads intact.
		while ((n = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, n);
		}
		// Empty text, or text that is not a JSON object, throws JSONException.
		return new JSONObject(bytes.toString("UTF-8"));
	}

	/**
	 * Null when the file can't be read or parsed.
	 */
	public static JSONObject readFromFile(File file) {
		try (InputStream in = new FileInputStream(file)) {
			return readFromStream(in);
		} catch (IOException | JSONException e) {
			AppLog.logException(e);
			return null;
		}
	}

	public static String toJsonString(JSONObject json) {
		return json.toString();
	}

	/**
	 * Each put method ends here. org.json rejects, for example, a NaN or infinite number with
	 * JSONException, which is rethrown as RuntimeException.
	 */
	private static void put(JSONObject json, String key, Object value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
}
