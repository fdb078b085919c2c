/*
 * Describes one weather load: the location, the request ("current" or another id), and the
 * provider and station that LocationManager.createWeatherRequest fills in. It also carries flags
 * for cache use and forced updates. findLoadTask matches tasks on location, request and provider
 * only.
 */
package yo.lib.model.weather;

import java.util.HashMap;
import java.util.Map;

public class WeatherRequest {
	public String locationId;
	public String requestId;
	public String providerId;
	public String stationId;
	public boolean ignoreLocalCacheRead = false;
	public boolean background = false;
	public Map<String, String> params = new HashMap<>();
	private boolean myForceUpdate = false;
	/**
	 * There is no setter, so this stays false here.
	 */
	private boolean myNoCache = false;

	public WeatherRequest(String locationId, String requestId) {
		this.locationId = locationId;
		this.requestId = requestId;
	}

	public void setForceUpdate(boolean value) {
		myForceUpdate = value;
	}

	public boolean getForceUpdate() {
		return myForceUpdate;
	}

	public boolean getNoCache() {
		return myNoCache;
	}

	@Override
	public String toString() {
		return "locationId=" + locationId + ", requestId=" + requestId + ", providerId=" + providerId + ", stationId=" + stationId;
	}
}
