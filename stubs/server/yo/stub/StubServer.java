// Stand-in for the app's weather server (the script at /cgi-bin/wimo/server/index.pl):
// answers station_list and current requests from a JSON data file the user gives
// (see stubs/example-data.json for its format). Uses only the JDK and org.json.
package yo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class StubServer {
	private static final String SCRIPT_PATH = "/cgi-bin/wimo/server/index.pl";
	private static final DateTimeFormatter TIME_FORMAT =
		DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

	private final HttpServer myServer;
	private final JSONObject myData;
	private final AtomicInteger myRequestCount = new AtomicInteger();

	private StubServer(HttpServer server, JSONObject data) {
		myServer = server;
		myData = data;
	}

	/** Reads dataFile and starts serving on 127.0.0.1:port (port 0 = any free port). */
	public static StubServer start(File dataFile, int port) throws IOException {
		JSONObject data;
		try {
			data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException("Bad data file " + dataFile + ": " + e.getMessage(), e);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		StubServer stub = new StubServer(server, data);
		server.createContext("/", stub::handle);
		server.start();
		return stub;
	}

	public static void main(String[] args) throws IOException {
		File dataFile = new File(args.length > 0 ? args[0] : "stubs/example-data.json");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
		System.out.println(start(dataFile, port).getUrl());
	}

	public String getUrl() {
		return "http://127.0.0.1:" + myServer.getAddress().getPort();
	}

	public void stop() {
		myServer.stop(0);
	}

	/** How many requests reached the script path. */
	public int getRequestCount() {
		return myRequestCount.get();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			if (!SCRIPT_PATH.equals(exchange.getRequestURI().getPath())) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			myRequestCount.incrementAndGet();
			if (!"GET".equals(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(405, -1);
				return;
			}
			String body;
			try {
				body = answer(parseQuery(exchange.getRequestURI().getRawQuery())).toString();
			} catch (Failure e) {
				body = error(e.myId, e.getMessage());
			} catch (JSONException e) {
				body = error("server_error", "Bad data file: " + e.getMessage());
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		} finally {
			exchange.close();
		}
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery == null) {
			return query;
		}
		for (String pair : rawQuery.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return query;
	}

	private JSONObject answer(Map<String, String> query) throws Failure, JSONException {
		String request = query.get("request");
		if ("station_list".equals(request)) {
			return stationList(query);
		}
		if ("current".equals(request)) {
			return current(query);
		}
		throw new Failure("unknown_request", request == null ? "No request given" : "Unknown request: " + request);
	}

	private JSONObject stationList(Map<String, String> query) throws Failure, JSONException {
		double lat = coordinate(query, "lat", 90);
		double lon = coordinate(query, "lon", 180);
		JSONArray list = new JSONArray();
		for (JSONObject station : stationsByDistance(lat, lon, null)) {
			JSONObject item = new JSONObject();
			for (String key : new String[] {"id", "name", "type", "lat", "lon"}) {
				item.put(key, station.get(key));
			}
			list.put(item);
		}
		return new JSONObject().put("station", list);
	}

	private JSONObject current(Map<String, String> query) throws Failure, JSONException {
		String locationId = query.get("location");
		JSONObject location = find("locations", locationId);
		if (location == null) {
			throw new Failure("location_not_found", "Unknown location: " + locationId);
		}
		String provider = query.get("provider");
		String stationId = query.get("station");
		JSONObject station;
		if (stationId != null && !stationId.isEmpty()) {
			stationId = stationId.startsWith("pws:") ? stationId.substring(4) : stationId;
			station = find("stations", stationId);
			if (station == null) {
				throw new Failure("station_not_found", "Unknown station: " + stationId);
			}
		} else {
			if (provider != null && !provider.equals("metar") && !provider.equals("wunderground")) {
				throw new Failure("provider_not_found", "Unknown provider: " + provider);
			}
			String type = "wunderground".equals(provider) ? "pws" : "airport";
			List<JSONObject> stations = stationsByDistance(location.getDouble("lat"), location.getDouble("lon"), type);
			if (stations.isEmpty()) {
				throw new Failure("station_not_found", "No station of type " + type + " in the data");
			}
			station = stations.get(0);
		}

		String id = station.getString("id");
		boolean airport = "airport".equals(station.getString("type"));
		JSONObject stationJson = new JSONObject().put("id", id).put("name", station.getString("name"))
			.put("type", station.getString("type")).put("lat", station.getDouble("lat")).put("lon", station.getDouble("lon"));
		if (airport) {
			stationJson.put("icao_id", id);
		}
		JSONObject observed = station.getJSONObject("weather");
		String mode = observed.getString("precipitation");
		JSONObject precipitation = new JSONObject().put("mode", mode);
		if (!"no".equals(mode)) {
			precipitation.put("intensity", observed.getString("intensity"));
		}
		String now = TIME_FORMAT.format(Instant.now());
		JSONObject weather = new JSONObject()
			.put("provider", new JSONObject().put("id", airport ? "metar" : "wunderground"))
			.put("station", stationJson)
			.put("updateTime", now)
			.put("temperature", new JSONObject().put("value", observed.getDouble("temperature")))
			.put("sky", new JSONObject()
				.put("clouds", new JSONObject().put("value", observed.getString("clouds")))
				.put("precipitation", precipitation))
			.put("link", new JSONObject().put("url", getUrl() + "/station/" + id).put("text", station.getString("name")));
		int maxAgeSec = myData.optInt("maxAgeSec", 600);
		return new JSONObject().put("weather", weather).put("serverTime", now).put("nextUpdateSec", maxAgeSec)
			.put("httpHeaders", new JSONObject().put("maxAge", maxAgeSec));
	}

	private static double coordinate(Map<String, String> query, String name, double limit) throws Failure {
		String text = query.get(name);
		try {
			double value = Double.parseDouble(text);
			if (Math.abs(value) <= limit) {
				return value;
			}
		} catch (NullPointerException | NumberFormatException e) { // reported below
		}
		throw new Failure("bad_coordinates", "Missing or bad " + name + ": " + text);
	}

	private JSONObject find(String listName, String id) throws JSONException {
		JSONArray list = myData.getJSONArray(listName);
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getString("id").equals(id)) {
				return list.getJSONObject(i);
			}
		}
		return null;
	}

	/** Stations of the given type (null = all), nearest to (lat, lon) first. */
	private List<JSONObject> stationsByDistance(double lat, double lon, String type) throws JSONException {
		JSONArray stations = myData.getJSONArray("stations");
		Map<JSONObject, Double> distances = new LinkedHashMap<>();
		for (int i = 0; i < stations.length(); i++) {
			JSONObject station = stations.getJSONObject(i);
			if (type == null || type.equals(station.getString("type"))) {
				distances.put(station, distance(lat, lon, station.getDouble("lat"), station.getDouble("lon")));
			}
		}
		List<JSONObject> result = new ArrayList<>(distances.keySet());
		result.sort((a, b) -> Double.compare(distances.get(a), distances.get(b)));
		return result;
	}

	/** Great-circle distance as an angle in radians (haversine). */
	private static double distance(double lat1, double lon1, double lat2, double lon2) {
		double sinLat = Math.sin(Math.toRadians(lat2 - lat1) / 2);
		double sinLon = Math.sin(Math.toRadians(lon2 - lon1) / 2);
		double a = sinLat * sinLat
			+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * sinLon * sinLon;
		return 2 * Math.asin(Math.sqrt(Math.min(1, a)));
	}

	private static String error(String id, String text) {
		return new JSONObject(Map.of("error", new JSONObject(Map.of("id", id, "$t", String.valueOf(text))))).toString();
	}

	private static class Failure extends Exception {
		private final String myId;

		Failure(String id, String text) {
			super(text);
			myId = id;
		}
	}
}
