package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * The link to the weather source's page; a null node clears it.
 */
public class WeatherLink {
	public String url;
	public String text;

	public void readJson(JSONObject node) {
		url = JsonUtil.getString(node, "url");
		text = JsonUtil.getString(node, "text");
	}
}
