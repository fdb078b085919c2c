/*
 * Stores what the server chose for one location (current and forecast provider, station and ICAO
 * code), saved inside LocationInfo's JSON under "server". Each setter ignores an unchanged value
 * and otherwise sets the invalid flag; apply() only clears that flag. readJson and writeJson are
 * package-private and are used by LocationInfo. readJson leaves the flag unchanged.
 */
package yo.lib.model.location;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.util.StringUtil;

/**
 * What the server chose for a location. A change makes it invalid until apply().
 */
public class ServerLocationInfo {
	private String myCurrentProviderId;
	private String myForecastProviderId;
	private StationInfo myStationInfo;
	private String myIcao;
	/**
	 * Set by any setter call that changes a value, and cleared only by apply().
	 */
	private boolean myIsInvalid = false;

	public String getCurrentProviderId() {
		return myCurrentProviderId;
	}

	public void setCurrentProviderId(String value) {
		if (StringUtil.isEqual(myCurrentProviderId, value)) return;
		myCurrentProviderId = value;
		myIsInvalid = true;
	}

	public String getForecastProviderId() {
		return myForecastProviderId;
	}

	public void setForecastProviderId(String value) {
		if (StringUtil.isEqual(myForecastProviderId, value)) return;
		myForecastProviderId = value;
		myIsInvalid = true;
	}

	public StationInfo getStationInfo() {
		return myStationInfo;
	}

	public void setStationInfo(StationInfo value) {
		// Two stations count as equal when their ids are equal, which includes both being null.
		if (StringUtil.isEqual(idOf(myStationInfo), idOf(value))) return;
		myStationInfo = value;
		myIsInvalid = true;
	}

	public String getIcao() {
		return myIcao;
	}

	public void setIcao(String value) {
		if (StringUtil.isEqual(myIcao, value)) return;
		myIcao = value;
		myIsInvalid = true;
	}

	public boolean isInvalid() {
		return myIsInvalid;
	}

	public void apply() {
		myIsInvalid = false;
	}

	/**
	 * All four fields are overwritten from the node; the invalid flag is left as it is.
	 */
	void readJson(JSONObject json) {
		myCurrentProviderId = JsonUtil.getString(json, "currentProvider");
		myForecastProviderId = JsonUtil.getString(json, "forecastProvider");
		myStationInfo = StationInfo.fromJson(JsonUtil.getObject(json, "station"));
		myIcao = JsonUtil.getString(json, "icao");
	}

	JSONObject writeJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.putOpt("currentProvider", myCurrentProviderId);
		json.putOpt("forecastProvider", myForecastProviderId);
		json.putOpt("station", myStationInfo != null ? myStationInfo.toJson() : null);
		json.putOpt("icao", myIcao);
		return json;
	}

	/**
	 * Shared with LocationInfo and LocationManager, so stations are compared and requested by id,
	 * with null standing for no station.
	 */
	static String idOf(StationInfo station) {
		return station != null ? station.getId() : null;
	}
}
