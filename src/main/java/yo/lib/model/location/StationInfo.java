/*
 * Builds a station from its JSON and keeps that same JSON to write back later. A personal
 * station's id gets the "pws:" prefix, so it differs from another station that has the same raw
 * id. getCleanId strips the prefix again.
 */
package yo.lib.model.location;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * A weather station; a personal ("pws") station's id carries the "pws:" prefix.
 */
public class StationInfo {
	private static final String PWS_PREFIX = "pws:";

	private final String myId;
	private final String myName;
	private final JSONObject myJson;

	private StationInfo(String id, String name, JSONObject json) {
		myId = id;
		myName = name;
		myJson = json;
	}

	public static StationInfo fromJson(JSONObject json) {
		String id = JsonUtil.getString(json, "id");
		// Without an id there is no station; the null returned here is stored by callers as no
		// station.
		if (id == null) {
			return null;
		}
		if ("pws".equals(JsonUtil.getString(json, "type"))) {
			// For example, {"id":"KXYZ12","type":"pws"} gets the id "pws:KXYZ12", and getCleanId
			// returns "KXYZ12".
			id = PWS_PREFIX + id;
		}
		return new StationInfo(id, JsonUtil.getString(json, "name"), json);
	}

	public JSONObject toJson() {
		// Returns the same JSON object this station was built from.
		return myJson;
	}

	public String getId() {
		return myId;
	}

	public String getName() {
		return myName;
	}

	public String getCleanId() {
		return myId.startsWith(PWS_PREFIX) ? myId.substring(PWS_PREFIX.length()) : myId;
	}
}
