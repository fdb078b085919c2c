/*
 * Keeps the process's LocationInfo objects, keyed by normalized id in insertion order, together
 * with the home id, and writes them all to one JSON file on save(). geti() returns the most
 * recently constructed collection. The constructor reads the file when it exists, and
 * LocationInfo.apply() triggers each save.
 */
package yo.lib.model.location;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.AppLog;
import rs.lib.data.JsonUtils;
import rs.lib.json.JsonUtil;

/**
 * The user's locations, kept in a file: {"home": id, "locations": [...]}.
 */
public class LocationInfoCollection {
	private static LocationInfoCollection ourInstance;

	private final File myFile;
	private final LinkedHashMap<String, LocationInfo> myInfos = new LinkedHashMap<>();
	private String myHomeId;

	public static LocationInfoCollection geti() {
		return ourInstance;
	}

	/**
	 * Replaces the process's collection with the one in the file, if there is one.
	 */
	public LocationInfoCollection(File file) {
		// The instance is registered before reading, so geti() returns it even when the file is
		// missing or unreadable; in that case the collection stays empty.
		ourInstance = this;
		myFile = file;
		JSONObject json = file.exists() ? JsonUtils.readFromFile(file) : null;
		if (json == null) {
			return;
		}
		myHomeId = JsonUtil.getString(json, "home");
		JSONArray locations = JsonUtil.getArray(json, "locations");
		for (int i = 0; locations != null && i < locations.length(); i++) {
			// A later entry with the same normalized id replaces the earlier one, and the
			// LinkedHashMap keeps the first entry's position.
			add(LocationInfo.fromJson(locations.optJSONObject(i)));
		}
	}

	public LocationInfo get(String id) {
		// With normalizeId, "gn:123" and "123" find the same entry.
		return myInfos.get(LocationUtil.normalizeId(id));
	}

	public void add(LocationInfo info) {
		myInfos.put(LocationUtil.normalizeId(info.getId()), info);
	}

	public Collection<LocationInfo> getAll() {
		return myInfos.values();
	}

	public String getHomeId() {
		return myHomeId;
	}

	public void setHomeId(String id) {
		myHomeId = id;
	}

	public void save() {
		try {
			JSONObject json = new JSONObject();
			json.putOpt("home", myHomeId);
			JSONArray locations = new JSONArray();
			for (LocationInfo info : myInfos.values()) {
				locations.put(info.toJson());
			}
			json.put("locations", locations);
			// A write failure is logged rather than thrown, and the in-memory state is kept.
			JsonUtils.saveToFile(myFile, json);
		} catch (IOException | JSONException e) {
			AppLog.logException(e);
		}
	}
}
