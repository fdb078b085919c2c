/*
 * Acts as the process's hub for weather loads. A WeatherLoadTask registers through
 * onLoadTaskLaunch and reports through onWeatherLoadFinish, which removes it, updates the
 * WeatherCache for a task that was not cancelled, and fires onWeatherReceived with the location
 * and request ids. findLoadTask lets callers find a running load for the same location, request
 * and provider. needWeatherUpdate decides from the cached request node whether the data is stale;
 * WeatherUpdater calls it on each timer tick. LocationInfo.apply() dispatches onProviderChange.
 */
package yo.lib.model.weather;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

import rs.lib.AppLog;
import rs.lib.event.Signal;
import rs.lib.t.TaskEvent;
import rs.lib.time.TimeUtil;
import rs.lib.util.StringUtil;

/**
 * Keeps the weather cache and the running loads, and tells who listens of new loads and received
 * weather.
 */
public class WeatherManager {
	public static final String[] CURRENT_PROVIDERS = {"metar", "wunderground"};
	public static final String[] FORECAST_PROVIDERS = {"wunderground"};
	/**
	 * The debug lists are the same array objects as the regular lists.
	 */
	public static final String[] DEBUG_CURRENT_PROVIDERS = CURRENT_PROVIDERS;
	public static final String[] DEBUG_FORECAST_PROVIDERS = FORECAST_PROVIDERS;

	private static WeatherManager ourInstance;

	public Signal onNewTask = new Signal();
	public Signal onWeatherReceived = new Signal();
	public Signal onProviderChange = new Signal();

	private final WeatherCache myCache;
	/**
	 * Holds tasks between their launch and their finish; findLoadTask searches the list linearly.
	 */
	private final ArrayList<WeatherLoadTask> myLoadTasks = new ArrayList<>();

	public static WeatherManager geti() {
		return ourInstance;
	}

	/**
	 * Replaces the process's manager; the cache is initialised by the caller.
	 */
	public WeatherManager() {
		ourInstance = this;
		myCache = new WeatherCache();
	}

	public WeatherCache getCache() {
		return myCache;
	}

	public static String getProviderName(String id) {
		if ("metar".equals(id)) return "Airports (METAR)";
		if ("wunderground".equals(id)) return "Personal weather stations";
		if ("nws".equals(id)) return "US National Weather Service";
		// Any other id, including null, is returned as given.
		return id;
	}

	public WeatherLoadTask findLoadTask(String locationId, String requestId, String providerId) {
		for (WeatherLoadTask task : myLoadTasks) {
			WeatherRequest request = task.getRequest();
			if (StringUtil.isEqual(request.locationId, locationId) && StringUtil.isEqual(request.requestId, requestId)
				&& StringUtil.isEqual(request.providerId, providerId)) {
				return task;
			}
		}
		return null;
	}

	public void onLoadTaskLaunch(WeatherLoadTask task) {
		myLoadTasks.add(task);
		onNewTask.dispatch(new TaskEvent(task));
	}

	public void onWeatherLoadFinish(WeatherLoadTask task) {
		// The task is removed even when cancelled, but a cancelled task's result reaches neither
		// the cache nor the listeners.
		myLoadTasks.remove(task);
		if (task.isCancelled()) {
			return;
		}
		myCache.update(task);
		WeatherRequest request = task.getRequest();
		onWeatherReceived.dispatch(new WeatherManagerEvent(request.locationId, request.requestId));
	}

	public void onWeatherCacheLoad() {
		AppLog.log("WeatherManager", "weather cache loaded");
	}

	public JSONObject getRequestNode(String locationId, String requestId, String providerId, boolean create) {
		return myCache.getRequestNode(locationId, requestId, providerId, create);
	}

	/**
	 * True when there is no node, the node is empty, it has no download time, or it is older than
	 * its max age.
	 */
	public boolean needWeatherUpdate(String locationId, String requestId, String providerId) {
		JSONObject node = getRequestNode(locationId, requestId, providerId, false);
		if (node == null || RequestNodeAccess.isEmpty(node)) {
			return true;
		}
		Date downloadTime = RequestNodeAccess.parseDownloadGmt(node, RequestNodeAccess.DOWNLOAD_TIME);
		if (downloadTime == null) {
			return true;
		}
		int maxAgeSec = RequestNodeAccess.getHttpCacheAgeSec(node);
		// For example, data downloaded 10 minutes ago (600000 ms) with a max age of 300 s gives
		// 600000 > 300000, so an update is needed. Multiplying by 1000L keeps large ages from
		// overflowing an int.
		return TimeUtil.now().getTime() - downloadTime.getTime() > maxAgeSec * 1000L;
	}
}
