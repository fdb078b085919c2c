/*
 * Holds one location's id, name, coordinates, chosen providers and station, together with what the
 * server chose, and converts all of it to and from JSON for LocationInfoCollection. The provider
 * and station setters skip unchanged values and otherwise record the change in a
 * LocationInfoDelta. apply() consumes that delta, saves the whole collection, and dispatches
 * WeatherManager.onProviderChange only when the current provider or station changed. Callers set
 * their values first, then call apply() once.
 */
package yo.lib.model.location;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.event.Event;
import rs.lib.json.JsonUtil;
import rs.lib.util.StringUtil;

import yo.lib.model.weather.WeatherManager;

/**
 * A location of the user's, with the weather sources chosen for it.
 */
public class LocationInfo {
	private String myId;
	private String myName;
	/**
	 * NaN means unknown. toJson omits NaN coordinates, and fromJson reads missing ones back as
	 * NaN.
	 */
	private double myLatitude = Double.NaN;
	private double myLongitude = Double.NaN;
	private boolean myIsUsa;
	private String myCurrentProviderId;
	private String myForecastProviderId;
	private StationInfo myStationInfo;
	private final ServerLocationInfo myServerInfo = new ServerLocationInfo();
	private LocationInfoDelta myDelta;

	public static LocationInfo fromJson(JSONObject json) {
		LocationInfo info = new LocationInfo();
		info.myId = JsonUtil.getString(json, "id");
		info.myName = JsonUtil.getString(json, "name");
		info.myLatitude = json.optDouble("lat", Double.NaN);
		info.myLongitude = json.optDouble("lon", Double.NaN);
		info.myIsUsa = json.optBoolean("usa", false);
		info.myCurrentProviderId = JsonUtil.getString(json, "currentProvider");
		info.myForecastProviderId = JsonUtil.getString(json, "forecastProvider");
		// A missing station, or one without an id, is read as null.
		info.myStationInfo = StationInfo.fromJson(JsonUtil.getObject(json, "station"));
		info.myServerInfo.readJson(JsonUtil.getObject(json, "server"));
		return info;
	}

	public JSONObject toJson() {
		try {
			JSONObject json = new JSONObject();
			json.put("id", myId);
			// putOpt leaves out null values, so a null name, provider or station is simply absent
			// from the saved JSON.
			json.putOpt("name", myName);
			if (!Double.isNaN(myLatitude)) json.put("lat", myLatitude);
			if (!Double.isNaN(myLongitude)) json.put("lon", myLongitude);
			json.put("usa", myIsUsa);
			json.putOpt("currentProvider", myCurrentProviderId);
			json.putOpt("forecastProvider", myForecastProviderId);
			json.putOpt("station", myStationInfo != null ? myStationInfo.toJson() : null);
			json.put("server", myServerInfo.writeJson());
			return json;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public String getId() {
		return myId;
	}

	public String getName() {
		return myName;
	}

	public boolean isUsa() {
		return myIsUsa;
	}

	public double getLatitude() {
		return myLatitude;
	}

	public double getLongitude() {
		return myLongitude;
	}

	public String getCurrentProviderId() {
		return myCurrentProviderId;
	}

	public void setCurrentProviderId(String value) {
		// An unchanged value creates no delta, so a following apply() only saves the collection
		// and dispatches no provider change.
		if (StringUtil.isEqual(myCurrentProviderId, value)) return;
		myCurrentProviderId = value;
		requestDelta().provider = true;
	}

	public String getForecastProviderId() {
		return myForecastProviderId;
	}

	public void setForecastProviderId(String value) {
		if (StringUtil.isEqual(myForecastProviderId, value)) return;
		myForecastProviderId = value;
		// A forecast change only creates the delta and leaves its provider flag false, so apply()
		// saves without dispatching onProviderChange.
		requestDelta();
	}

	public StationInfo getStationInfo() {
		return myStationInfo;
	}

	public void setStationInfo(StationInfo value) {
		// Stations are compared by id only, so a station with the same id and a different name
		// does not replace the stored one.
		if (StringUtil.isEqual(ServerLocationInfo.idOf(myStationInfo), ServerLocationInfo.idOf(value))) return;
		myStationInfo = value;
		requestDelta().provider = true;
	}

	public ServerLocationInfo getServerInfo() {
		return myServerInfo;
	}

	/**
	 * Created lazily and shared by every setter until apply() takes it.
	 */
	public LocationInfoDelta requestDelta() {
		if (myDelta == null) myDelta = new LocationInfoDelta();
		return myDelta;
	}

	/**
	 * Saves the collection; a change of the current provider or station tells WeatherManager, so
	 * that shown weather reloads from the new source.
	 */
	public void apply() {
		// The delta is taken and cleared before saving, so the next round of changes starts from
		// an empty delta.
		LocationInfoDelta delta = myDelta;
		myDelta = null;
		LocationInfoCollection.geti().save();
		if (delta != null && delta.provider) {
			// The event carries this location's id.
			WeatherManager.geti().onProviderChange.dispatch(new Event("providerChange", myId));
		}
	}
}
