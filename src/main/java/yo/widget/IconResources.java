package yo.widget;

import yo.app.R;

public class IconResources {
	/**
	 * The first drawable id of the icon set; the icons follow it in WeatherIcon's order. There is
	 * one set, whatever the id.
	 */
	public static int getBaseId(String iconSetId) {
		return R.drawable.weather_icon_00;
	}
}
