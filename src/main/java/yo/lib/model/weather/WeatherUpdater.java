/*
 * Ties a timer to WeatherManager. setRequest schedules the first check. Each tick either starts a
 * WeatherLoadTask or, when the cached data is still fresh, schedules again. Each onWeatherReceived
 * event for the same location and request schedules again from the new node. The tick reads
 * myRequest, so setRequest must run before the timer first fires. dispose removes both listeners
 * and stops the timer.
 */
package yo.lib.model.weather;

import org.json.JSONObject;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.StringUtil;
import rs.lib.util.Timer;

import yo.lib.model.location.Location;

/**
 * Keeps a location's request fresh: after each received load it waits the delay that
 * RequestNodeAccess gives for the node, then loads again when the weather needs an update.
 */
public class WeatherUpdater {
	public String name;
	private WeatherRequest myRequest;
	private final Timer myTimer = new Timer(0, 1);

	private EventListener onWeatherReceived = new EventListener() {
		@Override
		public void onEvent(Event e) {
			WeatherManagerEvent event = (WeatherManagerEvent) e;
			// Events for another location or request are ignored, so many updaters can listen to
			// one manager.
			if (myRequest != null && StringUtil.isEqual(event.getLocationId(), myRequest.locationId)
				&& StringUtil.isEqual(event.getRequestId(), myRequest.requestId)) {
				schedule();
			}
		}
	};

	private EventListener onTick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			WeatherManager manager = WeatherManager.geti();
			if (!manager.needWeatherUpdate(myRequest.locationId, myRequest.requestId, myRequest.providerId)) {
				schedule();
				return;
			}
			WeatherLoadTask task = new WeatherLoadTask(myRequest);
			task.setName(task.getName() + ", from WeatherUpdater " + name);
			task.start();
		}
	};

	public WeatherUpdater(Location location) {
		WeatherManager.geti().onWeatherReceived.add(onWeatherReceived);
		myTimer.onTick.add(onTick);
	}

	public void setRequest(WeatherRequest request) {
		myRequest = request;
		schedule();
	}

	private void schedule() {
		JSONObject node = WeatherManager.geti().getRequestNode(myRequest.locationId, myRequest.requestId, myRequest.providerId, false);
		// Uses -1 when no node is cached, and getUpdateDelaySec chooses the delay for that case.
		long maxAgeSec = node != null ? RequestNodeAccess.getHttpCacheAgeSec(node) : -1;
		// Converts the delay from seconds to the timer's milliseconds.
		myTimer.setDelay(RequestNodeAccess.getUpdateDelaySec(maxAgeSec) * 1000);
		myTimer.start();
	}

	public void dispose() {
		WeatherManager.geti().onWeatherReceived.remove(onWeatherReceived);
		myTimer.onTick.remove(onTick);
		myTimer.stop();
	}
}
