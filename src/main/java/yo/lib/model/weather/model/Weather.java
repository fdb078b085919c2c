package yo.lib.model.weather.model;

import java.util.Date;

import org.json.JSONObject;

import rs.lib.data.JsonUtils;
import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.json.JsonUtil;
import rs.lib.time.TimeUtil;

/**
 * Weather as a cache node tells it: updateTime, temperature/value, sky/clouds/value and
 * sky/precipitation (mode, intensity).
 */
public class Weather {
	public static class TimeValue {
		public Date value;
	}

	public Signal onChange = new Signal();
	public final TimeValue updateTime = new TimeValue();
	public float temperature = Float.NaN;
	public String clouds;
	public String precipitation;
	public String precipitationIntensity;

	/**
	 * A null node clears the weather.
	 */
	public void reflectJson(JSONObject node) {
		updateTime.value = TimeUtil.parse(JsonUtil.getString(node, "updateTime"));
		temperature = JsonUtils.getFloat(node, "temperature/value");
		clouds = JsonUtil.getString(node, "sky/clouds/value");
		precipitation = JsonUtil.getString(node, "sky/precipitation/mode");
		precipitationIntensity = JsonUtil.getString(node, "sky/precipitation/intensity");
	}

	/**
	 * Tells the listeners that the values were renewed.
	 */
	public void apply() {
		onChange.dispatch(new Event("change", this));
	}

	@Override
	public String toString() {
		return "updateTime=" + updateTime.value + ", temperature=" + temperature + ", clouds=" + clouds
			+ ", precipitation=" + precipitation + ", intensity=" + precipitationIntensity;
	}
}
