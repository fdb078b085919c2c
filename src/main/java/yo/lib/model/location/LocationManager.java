package yo.lib.model.location;

import java.util.HashSet;
import java.util.Set;

import yo.lib.model.weather.WeatherRequest;

public class LocationManager {
	public static final String ID_HOME = "#home";

	private final LocationInfoCollection myInfos;

	public LocationManager(LocationInfoCollection infos) {
		myInfos = infos;
	}

	/**
	 * "#home" stands for the home location's id.
	 */
	public String resolveId(String id) {
		return ID_HOME.equals(id) ? myInfos.getHomeId() : id;
	}

	/**
	 * A request with the source chosen for the location: its current provider and station, or its
	 * forecast provider.
	 */
	public WeatherRequest createWeatherRequest(String locationId, String requestId) {
		WeatherRequest request = new WeatherRequest(resolveId(locationId), requestId);
		LocationInfo info = myInfos.get(request.locationId);
		if (info == null) {
			return request;
		}
		if ("current".equals(requestId)) {
			request.providerId = info.getCurrentProviderId();
			request.stationId = ServerLocationInfo.idOf(info.getStationInfo());
		} else {
			request.providerId = info.getForecastProviderId();
		}
		return request;
	}

	public Set<String> getUsedLocationIds() {
		Set<String> ids = new HashSet<>();
		for (LocationInfo info : myInfos.getAll()) {
			ids.add(LocationUtil.normalizeId(info.getId()));
		}
		return ids;
	}
}
