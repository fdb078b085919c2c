/*
 * Keeps the current-conditions weather of one Location in step with the shared WeatherManager. The
 * constructor subscribes three listeners to the manager's signals. New-task and weather-received
 * events are filtered to this location's resolved id and the request id "current"; provider
 * changes are not filtered. Each listener posts its work to the location's thread controller,
 * which refreshes the cached Weather and WeatherLink from the manager's stored request node and
 * dispatches onChange or onNewTask. dispose must be called to unsubscribe, and it clears the
 * updater and location later on the main thread.
 */
package yo.lib.model.location.weather;

import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import java.util.Date;

import org.json.JSONObject;

import rs.lib.AppHost;
import rs.lib.AppLog;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.t.TaskEvent;
import rs.lib.util.StringUtil;
import rs.lib.v.ThreadController;
import rs.lib.data.JsonUtils;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherManagerEvent;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.weather.model.WeatherLink;

public class MetarCurrentWeather {
	private static final String LOG_TAG = "MetarCurrentWeather";
	/**
	 * Dispatched after a matching weather-received event or any provider change, once myWeather
	 * has been refreshed.
	 */
	public Signal onChange;
	/**
	 * Relays, on the location's thread, each load task started for this location's "current"
	 * request.
	 */
	public Signal onNewTask;
	private Location myLocation;
	private WeatherUpdater myAutoUpdater;
	/**
	 * Read from the "provider" object of the manager's request node; it is left unchanged while
	 * debug JSON is set.
	 */
	private String myLastResponseProviderId;
	private Weather myWeather;
	private WeatherLink myWeatherLink;
	/**
	 * When non-null, updateData reflects this JSON instead of the manager's node and does not
	 * touch the provider id or the link.
	 */
	private JSONObject myDebugJson;

	public MetarCurrentWeather(Location location) {
		myLocation = location;
		myWeather = new Weather();
		myWeatherLink = new WeatherLink();
		myAutoUpdater = new WeatherUpdater(location);
		myAutoUpdater.name = "current/" + myLocation.name;
		// The listener fields are initialized before the constructor body runs, so they are
		// already non-null when added here.
		WeatherManager.geti().onNewTask.add(onLoadTaskLaunch);
		WeatherManager.geti().onWeatherReceived.add(onWeatherChange);
		WeatherManager.geti().onProviderChange.add(onGlobalProviderChange);

        onChange = new Signal();
        onNewTask = new Signal();
	}
	
	/**
	 * Listeners are removed at once, but myLocation stays set until the posted runnable runs, so
	 * an event already being handled still sees the location.
	 */
	public void dispose() {
		WeatherManager.geti().onNewTask.remove(onLoadTaskLaunch);
		WeatherManager.geti().onWeatherReceived.remove(onWeatherChange);
		WeatherManager.geti().onProviderChange.remove(onGlobalProviderChange);

        AppHost.geti().mainThreadController.post(new Runnable() {
			@Override
			public void run() {
				myAutoUpdater.dispose();
				myAutoUpdater = null;
				myLocation = null;
			}});
	}
	
	public void onLocationChange() {
		WeatherRequest request = createLoadRequest();
		myAutoUpdater.setRequest(request);
		updateData();
		// Both ids are read now, before the post, so the main-thread check uses values from this
		// moment and not from a later change or dispose.
		final String resolvedId = myLocation.getResolvedId();
		final String providerId = myLocation.getCurrentProviderId();

        AppHost.geti().mainThreadController.post(new Runnable() {
            @Override
            public void run() {
                handleIcaoChangeInMainThread(resolvedId, providerId);
            }
        });
	}

	/**
	 * Always uses request id "current"; the location manager fills in the rest, including
	 * providerId.
	 */
	public WeatherRequest createLoadRequest() {
		String locationId = myLocation.getLocationId();
		return myLocation.getLocationManager().createWeatherRequest(locationId, "current");
	}

	public boolean needUpdate() {
		WeatherRequest request = createLoadRequest();
		return WeatherManager.geti().needWeatherUpdate(request.locationId, request.requestId, request.providerId);
	}
	
	@UiThread
	@Nullable
	public WeatherLoadTask reload(boolean force) {
		if (YoServer.geti()==null)
			return null;

		WeatherRequest request = createLoadRequest();
		request.ignoreLocalCacheRead = true;
		request.setForceUpdate(force);
		AppLog.info(LOG_TAG, "reload: request.locationId=%s, forceUpdate=%b", request.locationId, force);
		// The lookup deduplicates concurrent reloads; an existing task is returned as is, so the
		// force flag of this call does not reach it.
		WeatherLoadTask task = WeatherManager.geti().findLoadTask(request.locationId, "current", request.providerId);
		if (task != null) {
			AppLog.info(LOG_TAG, "reload: task already running");
			return task;
		}
		task = new WeatherLoadTask(request);
		task.setName(task.getName() + ", from MetarCurrentWeather.post()");
		task.setForce(request.getForceUpdate());
		task.start();
		return task;
	}
	
	public String getProviderId() {
		return myLocation.getCurrentProviderId();
	}

	/**
	 * Under a lock on the manager singleton, the provider id and the link are read from the same
	 * node snapshot. The node is looked up by resolved id, unlike createLoadRequest, which uses
	 * getLocationId.
	 */
	private void updateData() {
		JSONObject requestNode = myDebugJson;
		if (requestNode == null) {
			String locationId = getResolvedId();
			String providerId = myLocation.getCurrentProviderId();
			synchronized (WeatherManager.geti()) {
				requestNode = WeatherManager.geti().getRequestNode(locationId, "current", providerId, false);
				JSONObject provider = JsonUtils.getObject(requestNode, "provider");
				myLastResponseProviderId = JsonUtils.getString(provider, "id");
				JSONObject link = JsonUtils.getObject(requestNode, "link");
				myWeatherLink.readJson(link);
			}
		}
		
		myWeather.reflectJson(requestNode);
		myWeather.apply();
	}

	/**
	 * Passing null makes updateData read the manager's node again.
	 */
	public void setDebugJson(JSONObject json) {
		myDebugJson = json;
		updateData();
	}

	private EventListener onLoadTaskLaunch = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// After dispose's posted runnable has cleared the location, launch events are ignored.
			if (myLocation == null) {
				return;
			}
			final WeatherLoadTask task = (WeatherLoadTask) ((TaskEvent) event).getTask();
			WeatherRequest request = task.getRequest();
			String locationId = request.locationId;
			String requestId = request.requestId;
			// Only the location and request ids are compared; a task for another provider still
			// counts.
			boolean isMyOwn = StringUtil.isEqual(locationId, getResolvedId()) && StringUtil.isEqual(requestId,
					"current");
			if (!isMyOwn) {
				return;
			}
            // A fresh TaskEvent wrapping the same task is dispatched on the location's thread
            // rather than on the manager's.
            myLocation.getThreadController().post(new Runnable() {
                @Override
                public void run() {
                    TaskEvent eventManual = new TaskEvent(task);
                    onNewTask.dispatch(eventManual);
                }
            });
        }
    };

	private EventListener onWeatherChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			WeatherManagerEvent e = (WeatherManagerEvent)event;
			final String locationId = e.getLocationId();
			final String requestId = e.getRequestId();
			if (myLocation == null) {
				throw new RuntimeException("myLocation is null");
			}
			if (myLocation.isDisposed()) {
				return;
			}

            myLocation.getThreadController().post(new Runnable() {
                @Override
                public void run() {
                    // The comparison runs inside the runnable, so it uses the resolved id as it is
                    // when the runnable executes.
                    boolean isMyOwn = StringUtil.isEqual(locationId, getResolvedId()) && StringUtil.isEqual(requestId,
                            "current");
                    if (isMyOwn) {
                        updateData();
                        final Event event = new Event("change", new Object());
                        onChange.dispatch(event);
                    }
                }
            });
		}
	};

	/**
	 * Reacts to every provider change: it rebuilds the updater's request, refreshes, starts a
	 * non-forced reload and signals a change.
	 */
	private EventListener onGlobalProviderChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			ThreadController tc = myLocation.getThreadController();
			if (tc == null) {
				AppLog.error("threadController is null, skipped");
				return;
			}
			tc.post(new Runnable() {
				@Override
				public void run() {
					// Nothing is done while the location has no id yet.
					if (myLocation.getLocationId() == null) {
						return;
					}
					myAutoUpdater.setRequest(createLoadRequest());
					updateData();
					reload(false);
					Event changeEvent = new Event("change", new Object());
					onChange.dispatch(changeEvent);
				}
			});
		}
	};
	
	/**
	 * Copies the station's "icao_id" from the stored node into the location's server info,
	 * applying only when it is missing or differs; any missing node, field or info ends the method
	 * silently. For example, saved "ABCD" and node "EFGH" leads to setIcao("EFGH") and apply().
	 */
	private void handleIcaoChangeInMainThread(String locationId, String providerId) {
		if (AppLog.isOn) {
			AppLog.log("handleIcaoChangeInMainThread(), locationId=" + locationId + ", providerId=" + providerId);
		}
		JSONObject requestNode = WeatherManager.geti().getRequestNode(locationId, "current", providerId, false);
		if (requestNode == null) {
			return;
		}
		JSONObject stationNode = JsonUtils.getObject(requestNode, "station");
		if (stationNode == null) {
			return;
		}
		String icaoId = JsonUtils.getString(stationNode, "icao_id");
		if (icaoId == null) {
			return;
		}
		LocationInfoCollection c = LocationInfoCollection.geti();
		LocationInfo info = c.get(locationId);
		if (info == null) {
			AppLog.warning("checkIcaoChange(), myLocation.info missing");
			return;
		}
		String icao = info.getServerInfo().getIcao();
		if (icao == null || !icao.equals(icaoId)) {
			info.getServerInfo().setIcao(icaoId);
			info.apply();
		}
	}

	public Weather getWeather() {
		return myWeather;
	}
	
	public Date getUpdateTime() {
		return myWeather.updateTime.value;
	}

	private String getResolvedId() {
		return myLocation.getResolvedId();
	}

	public WeatherUpdater getAutoUpdater() {
		return myAutoUpdater;
	}

	public String getDataProviderId() {
		return myLastResponseProviderId;
	}

	public WeatherLink getWeatherLink() {
		return myWeatherLink;
	}
	
	@Override
	public String toString() {
		return myWeather.toString();
	}
}
