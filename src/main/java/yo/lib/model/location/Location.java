/*
 * Holds the shown location's id, which may be "#home", and resolves it through LocationManager on
 * each call. Info, name lookup and current provider therefore follow the home id whenever it
 * changes. setLocationId refreshes the name and tells the MetarCurrentWeather that the location
 * changed. dispose marks the object disposed and disposes the weather.
 */
package yo.lib.model.location;

import rs.lib.AppHost;
import rs.lib.v.ThreadController;

import yo.lib.model.location.weather.MetarCurrentWeather;

/**
 * The shown location, with its current weather.
 */
public class Location {
	public String name;
	public final MetarCurrentWeather weather;
	private final LocationManager myLocationManager;
	private final ThreadController myThreadController;
	private String myLocationId;
	private boolean myIsDisposed = false;

	public Location(LocationManager locationManager) {
		myLocationManager = locationManager;
		// The thread controller is taken from the app host once, when the object is built.
		myThreadController = AppHost.geti().mainThreadController;
		weather = new MetarCurrentWeather(this);
	}

	public void dispose() {
		myIsDisposed = true;
		weather.dispose();
	}

	/**
	 * The id may be "#home"; the weather follows the location.
	 */
	public void setLocationId(String id) {
		// The id is stored before getInfo, because getInfo resolves from it. The name becomes null
		// when no info is found.
		myLocationId = id;
		LocationInfo info = getInfo();
		name = info != null ? info.getName() : null;
		weather.onLocationChange();
	}

	public String getLocationId() {
		return myLocationId;
	}

	public String getResolvedId() {
		return myLocationManager.resolveId(myLocationId);
	}

	public LocationInfo getInfo() {
		return LocationInfoCollection.geti().get(getResolvedId());
	}

	public String getCurrentProviderId() {
		LocationInfo info = getInfo();
		return info != null ? info.getCurrentProviderId() : null;
	}

	public LocationManager getLocationManager() {
		return myLocationManager;
	}

	public ThreadController getThreadController() {
		return myThreadController;
	}

	public boolean isDisposed() {
		return myIsDisposed;
	}
}
