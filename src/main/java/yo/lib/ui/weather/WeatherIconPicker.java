package yo.lib.ui.weather;

import yo.lib.model.weather.model.Weather;

public class WeatherIconPicker {
	/**
	 * Precipitation first, then the clouds, by day or by night; UNSUPPORTED when the weather tells
	 * neither.
	 */
	public int pickForDayTime(Weather weather, boolean isNight) {
		if ("rain".equals(weather.precipitation)) return WeatherIcon.RAIN;
		if ("snow".equals(weather.precipitation)) return WeatherIcon.SNOW;
		String clouds = weather.clouds;
		if ("clear".equals(clouds) || "fair".equals(clouds)) {
			return isNight ? WeatherIcon.CLEAR_NIGHT : WeatherIcon.CLEAR_DAY;
		}
		if ("partlyCloudy".equals(clouds)) {
			return isNight ? WeatherIcon.PARTLY_CLOUDY_NIGHT : WeatherIcon.PARTLY_CLOUDY_DAY;
		}
		if ("mostlyCloudy".equals(clouds) || "overcast".equals(clouds)) return WeatherIcon.OVERCAST;
		return WeatherIcon.UNSUPPORTED;
	}
}
