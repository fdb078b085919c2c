/*
 * Tests WeatherLoadTask against a local weather server, together with the WeatherManager cache,
 * its node rules and YoServer helpers, under Robolectric. load() starts a task and waits until it
 * stops. node() reads the cached current-weather node for LONDON and a provider. gmt() formats a
 * time offset from TimeUtil.now() in the form the cache stores. Most tests use the StubServer from
 * server(); serve() gives a server with a fixed body whose answer waits on a latch, which the
 * tests use for empty and slow replies. Shared YoServer, TimeUtil and time-zone state is restored
 * in finally blocks so later tests see it unchanged.
 */
package yo.lib.model.weather;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static yo.TestSupport.*;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.json.JsonUtil;
import rs.lib.time.TimeUtil;
import yo.host.DataManager;
import yo.host.Host;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.server.YoServer;
import yo.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherLoadTest {
	private static WeatherLoadTask load(WeatherRequest request) throws Exception {
		WeatherLoadTask task = new WeatherLoadTask(request);
		task.start();
		waitFor(() -> !task.isRunning());
		return task;
	}

	private static JSONObject node(String providerId) {
		return WeatherManager.geti().getRequestNode(LONDON, "current", providerId, false);
	}

	/**
	 * Negative offsets give past times: -25 * 3600000 ms is 25 hours ago.
	 */
	private static String gmt(long millisFromNow) {
		return TimeUtil.format(new Date(TimeUtil.now().getTime() + millisFromNow), Float.NaN);
	}

	@Test
	public void loadBuildsItsUrlAndCachesTheWeather() throws Exception {
		server();
		WeatherRequest request = new WeatherRequest(LONDON, "current");
		request.providerId = "metar";
		request.stationId = "EGLC";
		request.setForceUpdate(true);
		request.background = true;
		// The URL must carry version=7. The reset in finally keeps the singleton's value from
		// leaking into other tests.
		YoServer.geti().version = 7;
		WeatherLoadTask task;
		try {
			task = load(request);
		} finally {
			YoServer.geti().version = 0;
		}
		assertTrue(task.isSuccess());
		// The pattern fixes the order of request, location, provider and station. It also requires
		// force_update=true, version=7 and a trailing background flag with no value.
		assertTrue(task.getUrl(), task.getUrl().matches(".*/cgi-bin/wimo/server/index.pl\\?request=current&location=" + LONDON
			+ "&provider=metar&station=EGLC&.*force_update=true.*&version=7&background"));
		assertTrue(task.getUrl().contains("no_cache="));
		JSONObject node = node("metar");
		assertEquals("13", JsonUtil.getString(node, "temperature/value"));
		// After a success, the download time and the successful download time are the same.
		assertEquals(node.getString("successfulDownloadTime"), node.getString("downloadTime"));
		// 600 is StubServer's maxAgeSec default, which it sends both as nextUpdateSec and as the
		// maxAge header.
		assertEquals("600", node.getString("nextUpdateSec"));
		assertEquals("600", JsonUtil.getString(node, "httpHeaders/maxAge"));
		assertEquals("metar", node.getString("providerId"));
		assertEquals("EGLC", node.getString("stationId"));
	}

	@Test
	public void serverChoiceGoesToTheLocationAndTheCacheSurvivesARestart() throws Exception {
		server();
		// No provider or station is requested, so the server chooses them, and its choice is
		// stored in the location's server info.
		assertTrue(load(new WeatherRequest(LONDON, "current")).isSuccess());
		ServerLocationInfo serverInfo = LocationInfoCollection.geti().get(LONDON).getServerInfo();
		assertEquals("metar", serverInfo.getCurrentProviderId());
		assertEquals("EGLC", serverInfo.getStationInfo().getId());
		// The cache file is written asynchronously, so the test polls until the file holds the
		// station name.
		File file = new File(WeatherManager.geti().getCache().path);
		waitFor(() -> file.exists() && new String(readAll(file)).contains("London City"));

		// A new DataManager on the same files folder reads the cache back from disk, as happens
		// after a restart.
		new DataManager(Host.getInstance().getFilesDir());
		assertEquals("13", JsonUtil.getString(node(null), "temperature/value"));
	}

	@Test
	public void loadsMeetAndFail() throws Exception {
		StubServer server = server();
		WeatherRequest request = new WeatherRequest(LONDON, "current");
		request.providerId = "metar";
		int requests = server.getRequestCount();
		// Two tasks for the same request are started together. The follower joins the first load,
		// so it has no URL of its own, shares the first task's JSON, and the server sees one
		// request.
		WeatherLoadTask first = new WeatherLoadTask(request);
		WeatherLoadTask follower = new WeatherLoadTask(request);
		first.start();
		follower.start();
		waitFor(() -> !first.isRunning() && !follower.isRunning());
		assertTrue(follower.isSuccess());
		assertNull(follower.getUrl());
		assertSame(first.getJson(), follower.getJson());
		assertEquals(requests + 1, server.getRequestCount());

		// An unknown station makes the server answer with an error. ignoreLocalCacheRead sends the
		// request out instead of reusing the cached node.
		request.stationId = "NOPE";
		request.ignoreLocalCacheRead = true;
		assertEquals("loadError", load(request).getError().getId());
		// The failure is recorded in the node, and the earlier temperature of 13 is kept.
		assertEquals("loadError", JsonUtil.getString(node("metar"), "error/id"));
		assertEquals("13", JsonUtil.getString(node("metar"), "temperature/value"));

		// A latch count of 0 lets the empty-body server answer at once.
		HttpServer empty = serve("", new CountDownLatch(0));
		try {
			assertEquals("loadError", load(new WeatherRequest(LONDON, "current")).getError().getId());
		} finally {
			empty.stop(0);
		}
		// The held latch keeps the slow server from answering. A 50 ms timeout with 60 ms of
		// looper time cancels the task, and countDown in finally releases the held answer before
		// the server stops.
		CountDownLatch hold = new CountDownLatch(1);
		HttpServer slow = serve("{}", hold);
		try {
			WeatherLoadTask task = new WeatherLoadTask(new WeatherRequest(LONDON, "current"));
			task.setTimeoutMs(50);
			task.start();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
			assertTrue(task.isCancelled());
		} finally {
			hold.countDown();
			slow.stop(0);
		}
	}

	@Test
	public void purgeDropsExpiredAndFailedNodes() throws Exception {
		WeatherCache cache = WeatherManager.geti().getCache();
		String day = "{\"successfulDownloadTime\": \"" + gmt(-25 * 3600000L) + "\"}";
		// Nodes are keyed by the request name, or by the request name, an underscore and the
		// provider. After the setNode below only current_wunderground and forecast_x remain. The
		// 25-hour-old current node, the 73-hour-old forecast node and the error-only current_metar
		// node are dropped, while forecast_x at 25 hours stays.
		cache.init(new JSONObject("{\"locations\": {\"" + LONDON + "\": {\"weather\": {\"current\": " + day
			+ ", \"forecast_x\": " + day + ", \"forecast\": {\"successfulDownloadTime\": \"" + gmt(-73 * 3600000L)
			+ "\"}, \"current_metar\": {\"error\": {}}}}}}"));
		cache.setNode(LONDON, "current", "wunderground", new JSONObject("{\"successfulDownloadTime\": \"" + gmt(0) + "\"}"));
		JSONObject weather = JsonUtil.getObject(cache.getJson(), "locations/" + LONDON + "/weather");
		// TreeSet sorts the keys, since JSONObject key order is not fixed.
		assertEquals("[current_wunderground, forecast_x]", new java.util.TreeSet<>(toList(weather)).toString());
	}

	@Test
	public void gmtCorrectionFollowsTheServerInHalfHours() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The server time is 46 minutes ahead in UTC. The correction becomes 60 because, in
		// half-hour steps, 46 is nearer 60 than 30 (14 minutes against 16). With New York as the
		// default zone, that result shows the offset is taken against UTC, not local time.
		String serverTime = utc.format(new Date(System.currentTimeMillis() + 46 * 60000L));
		HttpServer server = serve("{\"weather\": {}, \"serverTime\": \"" + serverTime + "\", \"nextUpdateSec\": 600}", new CountDownLatch(0));
		try {
			server();
			YoServer.geti().setServerUrl("http://127.0.0.1:" + server.getAddress().getPort());
			// new String gives a distinct instance, so the request name must match by equals
			// rather than by identity.
			load(new WeatherRequest(LONDON, new String("current")));
			assertEquals(60, TimeUtil.getGmtCorrection());
		} finally {
			// Restores the shared correction and time zone that this test changed.
			TimeUtil.setGmtCorrection(0);
			TimeZone.setDefault(zone);
			server.stop(0);
		}
	}

	@Test
	public void serverAndRequestNodeRules() throws Exception {
		// The message joins the error id and its $t text as "id=x, bad". A JSON without an error
		// gives null.
		Exception error = YoServer.findServerSideError(new JSONObject("{\"error\": {\"id\": \"x\", \"$t\": \"bad\"}}"));
		assertEquals("id=x, bad", error.getMessage());
		assertNull(YoServer.findServerSideError(new JSONObject("{}")));
		YoServer server = new YoServer("http://he2.forecast.example");
		// The server name is the host's first label, and the script path is appended to the base
		// URL.
		assertEquals("he2", server.getServerName());
		assertEquals("http://he2.forecast.example/cgi-bin/wimo/server/index.pl", server.getServerScriptUrl());

		// An unknown max age (-1) gives 1800 s, and 600 gives 665.
		assertEquals(1800, RequestNodeAccess.getUpdateDelaySec(-1));
		assertEquals(665, RequestNodeAccess.getUpdateDelaySec(600));
		JSONObject future = new JSONObject("{\"downloadTime\": \"" + gmt(3600000L) + "\"}");
		// A download time in the future is read as no later than now.
		assertFalse(RequestNodeAccess.parseDownloadGmt(future, "downloadTime").after(new Date()));
		// A node whose keys are an error and one other key counts as empty; a node with two plain
		// keys does not.
		assertTrue(RequestNodeAccess.isEmpty(new JSONObject("{\"error\": 1, \"a\": 1}")));
		assertFalse(RequestNodeAccess.isEmpty(new JSONObject("{\"a\": 1, \"b\": 1}")));
		// Headers without maxAge give -1.
		assertEquals(-1, RequestNodeAccess.getHttpCacheAgeSec(new JSONObject("{\"httpHeaders\": {}}")));

		WeatherCache cache = WeatherManager.geti().getCache();
		WeatherManager manager = WeatherManager.geti();
		// With no node, an update is needed.
		assertTrue(manager.needWeatherUpdate(LONDON, "current", null));
		String headers = ", \"successfulDownloadTime\": \"" + gmt(0) + "\", \"httpHeaders\": {\"maxAge\": \"600\"}}";
		// A node downloaded a minute ago with maxAge 600 is still fresh.
		cache.setNode(LONDON, "current", null, new JSONObject("{\"downloadTime\": \"" + gmt(-60000L) + "\"" + headers));
		assertFalse(manager.needWeatherUpdate(LONDON, "current", null));
		// 660 s ago is past the 600 s max age, so an update is due.
		cache.setNode(LONDON, "current", null, new JSONObject("{\"downloadTime\": \"" + gmt(-660000L) + "\"" + headers));
		assertTrue(manager.needWeatherUpdate(LONDON, "current", null));
		// A node without downloadTime also needs an update.
		cache.setNode(LONDON, "current", null, new JSONObject("{\"a\": 1" + headers));
		assertTrue(manager.needWeatherUpdate(LONDON, "current", null));
	}

	private static java.util.List<String> toList(JSONObject json) {
		java.util.List<String> keys = new java.util.ArrayList<>();
		json.keys().forEachRemaining(keys::add);
		return keys;
	}

	/**
	 * Gives no bytes on a read error, so the polling caller simply tries again.
	 */
	private static byte[] readAll(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (java.io.IOException e) {
			return new byte[0];
		}
	}
}
