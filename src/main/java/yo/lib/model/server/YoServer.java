/*
 * Holds the server base URL and parameters for the whole process. instantiate creates the single
 * shared instance, and a second call throws Error; geti returns null until then, which
 * MetarCurrentWeather.reload checks. A null hostname falls back to the test URL, and getServerName
 * and getServerScriptUrl derive values from the current URL.
 */
package yo.lib.model.server;

import org.json.JSONObject;

import rs.lib.ServerParams;
import rs.lib.data.JsonUtils;

public class YoServer {
	private static final String TEST_SERVER_URL = "http://he2.forecast.example";
	private static String SCRIPT_PATH = "/cgi-bin/wimo/server/index.pl";

	private static YoServer ourInstance;

    public String locationServerUrl;

    public int version = 0;

	private String myServerUrl;
	private ServerParams myParams;

	public static YoServer instantiate(String hostname) {
		if (ourInstance != null)
			throw new Error("Singleton can only be accessed through Singleton.getInstance()");

		ourInstance = new YoServer(hostname);
		return ourInstance;
	}

	/**
	 * The constructor is public, so further instances can be built, but geti only returns the one
	 * made by instantiate.
	 */
	public YoServer(String hostname) {
		myServerUrl = hostname != null ? hostname : TEST_SERVER_URL;
		myParams = new ServerParams();
	}

	/**
	 * Returns null when there is no "error" key; otherwise the message joins the error's "id" and
	 * "$t" values, e.g. {"id":"42","$t":"bad"} gives "id=42, bad". json must not be null.
	 */
	public static Exception findServerSideError(JSONObject json) {
		Exception error = null;
		if (json.has("error")) {
			JSONObject errorJson = JsonUtils.getObject(json, "error");
			String text = JsonUtils.getString(errorJson, "$t");
			String id = "id=" + JsonUtils.getString(errorJson, "id");
			String excMsg = id + ", " + text;
			error = new Exception(excMsg);
		}
		return error;
	}

	public String getServerUrl() {
		return myServerUrl;
	}
	
	public void setServerUrl(String value) {
		myServerUrl = value;
	}
	
	public String getServerName() {
		String url = myServerUrl;
		int pos = url.indexOf(".forecast.example");
		if (pos != -1) {
			url = url.substring(0, pos);
		}
		pos = url.indexOf("http://");
		if (pos != -1) {
			url = url.substring("http://".length());
		}
		return url;
	}
	
	public String getServerScriptUrl() {
		return myServerUrl + SCRIPT_PATH;
	}

	public ServerParams getParams() {
		return myParams;
	}

	public static YoServer geti() {
		return ourInstance;
	}
}
