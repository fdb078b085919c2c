/*
 * Carries the location and request id of a finished load to onWeatherReceived listeners, with the
 * event type "weatherReceived".
 */
package yo.lib.model.weather;

import rs.lib.event.Event;

public class WeatherManagerEvent extends Event {
	private final String myLocationId;
	private final String myRequestId;

	public WeatherManagerEvent(String locationId, String requestId) {
		super("weatherReceived", null);
		myLocationId = locationId;
		myRequestId = requestId;
	}

	public String getLocationId() {
		return myLocationId;
	}

	public String getRequestId() {
		return myRequestId;
	}
}
