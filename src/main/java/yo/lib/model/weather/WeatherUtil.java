package yo.lib.model.weather;

import java.util.Calendar;

import yo.lib.model.weather.model.Weather;

public class WeatherUtil {
	/**
	 * Whole degrees Celsius with a sign, e.g. "+13°" ("+13°C" with the unit); null when the
	 * weather has no temperature.
	 */
	public static String formatTemperature(Weather weather, boolean withUnit) {
		if (Float.isNaN(weather.temperature)) {
			return null;
		}
		int value = Math.round(weather.temperature);
		return (value > 0 ? "+" : "") + value + "\u00b0" + (withUnit ? "C" : "");
	}

	/**
	 * Night by the device's clock: before 6 or from 20 o'clock.
	 */
	public static boolean isNight() {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		return hour < 6 || hour >= 20;
	}
}
