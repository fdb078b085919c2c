/*
 * Builds the data model from files in one folder: a location manager over the locations file, and
 * the weather cache loaded from its own file. The cache learns which location ids are in use
 * through a callback into the location manager.
 */
package yo.host;

import java.io.File;
import java.util.Set;

import org.json.JSONObject;

import rs.lib.data.JsonUtils;

import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.WeatherCache;
import yo.lib.model.weather.WeatherManager;

/**
 * The app's data: the locations and the weather cache, each in a file of the given folder.
 */
public class DataManager {
	public static final String LOCATIONS_FILE_NAME = "locations.json";
	public static final String WEATHER_CACHE_FILE_NAME = "weather_cache.json";

	private final LocationManager myLocationManager;

	public DataManager(File dir) {
		myLocationManager = new LocationManager(new LocationInfoCollection(new File(dir, LOCATIONS_FILE_NAME)));
		WeatherCache cache = new WeatherManager().getCache();
		File cacheFile = new File(dir, WEATHER_CACHE_FILE_NAME);
		cache.path = cacheFile.getPath();
		// The callback asks the location manager at each call, so it always reflects the current
		// locations.
		cache.usedLocationIdsProvider = new WeatherCache.UsedLocationIdsProvider() {
			@Override
			public Set<String> provideUsedLocationIds() {
				return myLocationManager.getUsedLocationIds();
			}
		};
		// A missing file, or one that readFromFile can't read or parse and so returns null for,
		// starts the cache from an empty object.
		JSONObject json = cacheFile.exists() ? JsonUtils.readFromFile(cacheFile) : null;
		cache.init(json != null ? json : new JSONObject());
	}

	public LocationManager getLocationManager() {
		return myLocationManager;
	}
}
