package yo.lib.ui.weather;

/**
 * Offsets of the weather icons from the icon set's base id, in the order of the drawables.
 */
public class WeatherIcon {
	public static final int CLEAR_DAY = 0;
	public static final int CLEAR_NIGHT = 1;
	public static final int PARTLY_CLOUDY_DAY = 2;
	public static final int PARTLY_CLOUDY_NIGHT = 3;
	public static final int OVERCAST = 4;
	public static final int RAIN = 5;
	public static final int SNOW = 6;
	public static final int UNSUPPORTED = 7;
}
