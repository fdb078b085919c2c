/*
 * Path-based access to nested org.json objects. getChild walks a slash-separated key one name at a
 * time and, when asked, creates empty objects where a name is missing. The typed getters and
 * setString build on it, and put rethrows JSONException as RuntimeException.
 */
package rs.lib.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keys may be paths such as "weather/provider". A null json or a missing key gives null.
 */
public class JsonUtil {
	public static String getString(JSONObject json, String key) {
		Object value = get(json, key);
		// JSON null reads as null. Any other value gives its text, so the number 5 gives "5" and
		// an object gives its JSON text.
		return value == null || value == JSONObject.NULL ? null : value.toString();
	}

	public static JSONObject getObject(JSONObject json, String key) {
		return getObject(json, key, false);
	}

	public static JSONObject getObject(JSONObject json, String key, boolean create) {
		Object value = getChild(json, key, create);
		return value instanceof JSONObject ? (JSONObject) value : null;
	}

	public static JSONArray getArray(JSONObject json, String key) {
		return getArray(json, key, false);
	}

	public static JSONArray getArray(JSONObject json, String key, boolean create) {
		int pos = key.lastIndexOf('/');
		// Splits "a/b/list" into the parent path "a/b" and the name "list". With no slash, json
		// itself is the parent.
		JSONObject parent = pos == -1 ? json : getObject(json, key.substring(0, pos), create);
		String name = key.substring(pos + 1);
		if (parent == null) {
			return null;
		}
		Object value = parent.opt(name);
		// Only a missing name gets a new array. An existing value there that is not an array makes
		// this return null and stays in place.
		if (value == null && create) {
			value = new JSONArray();
			put(parent, name, value);
		}
		return value instanceof JSONArray ? (JSONArray) value : null;
	}

	/**
	 * With create, missing objects on the path are added.
	 */
	public static Object getChild(JSONObject json, String key, boolean create) {
		if (json == null) {
			return null;
		}
		Object current = json;
		for (String name : key.split("/")) {
			// A path that runs through something other than an object, such as a string or JSON
			// null, stops with null even with create.
			if (!(current instanceof JSONObject)) {
				return null;
			}
			JSONObject parent = (JSONObject) current;
			current = parent.opt(name);
			// With create, the last name also becomes an empty object, so getChild(json, "a/b",
			// true) on {} leaves {"a":{"b":{}}}.
			if (current == null && create) {
				current = new JSONObject();
				put(parent, name, current);
			}
		}
		return current;
	}

	public static void setString(JSONObject json, String key, String value) {
		int pos = key.lastIndexOf('/');
		// Missing parents along the path are created first, so "a/b" on {} yields
		// {"a":{"b":value}}.
		JSONObject parent = pos == -1 ? json : getObject(json, key.substring(0, pos), true);
		put(parent, key.substring(pos + 1), value);
	}

	public static JSONObject copy(JSONObject json) {
		if (json == null) {
			return null;
		}
		try {
			// Deep copy through a round trip to text, so later changes to either object don't
			// reach the other.
			return new JSONObject(json.toString());
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public static String stringify(JSONObject json) {
		return json == null ? null : json.toString();
	}

	private static Object get(JSONObject json, String key) {
		return getChild(json, key, false);
	}

	private static void put(JSONObject json, String key, Object value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
}
