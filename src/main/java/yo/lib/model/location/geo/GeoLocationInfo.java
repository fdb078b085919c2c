/*
 * An immutable pair of current and forecast provider ids for the geo-located home, set once
 * through the constructor.
 */
package yo.lib.model.location.geo;

/**
 * The weather sources chosen for the geo-located home.
 */
public class GeoLocationInfo {
	private final String myCurrentProviderId;
	private final String myForecastProviderId;

	public GeoLocationInfo(String currentProviderId, String forecastProviderId) {
		myCurrentProviderId = currentProviderId;
		myForecastProviderId = forecastProviderId;
	}

	public String getCurrentProviderId() {
		return myCurrentProviderId;
	}

	public String getForecastProviderId() {
		return myForecastProviderId;
	}
}
