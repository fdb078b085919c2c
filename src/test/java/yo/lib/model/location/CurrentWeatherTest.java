/*
 * Tests how a Location's MetarCurrentWeather reads, reloads and auto-updates its current weather,
 * under Robolectric. Each test builds a fresh Location on the host's location manager and records
 * its weather's onChange and onNewTask events, so counts start from zero. Loads finish
 * asynchronously. The tests wait until a task stops, then idle the main looper so that posted
 * events and location-info updates arrive before anything is asserted.
 */
package yo.lib.model.location;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static yo.TestSupport.*;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.AppLog;
import rs.lib.event.Event;
import rs.lib.t.TaskEvent;
import rs.lib.time.TimeUtil;
import yo.host.Host;
import yo.lib.model.location.weather.MetarCurrentWeather;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CurrentWeatherTest {
	/**
	 * Its getRequestCount counts only requests that reach the weather script path. The updater
	 * test uses it to see whether a load went out.
	 */
	private StubServer myServer;
	private Location myLocation;
	private MetarCurrentWeather myWeather;
	private final List<Event> myChanges = new ArrayList<>();
	private final List<Event> myNewTasks = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		myServer = server();
		myLocation = new Location(Host.getInstance().getDataManager().getLocationManager());
		myWeather = myLocation.weather;
		myWeather.onChange.add(myChanges::add);
		myWeather.onNewTask.add(myNewTasks::add);
	}

	/**
	 * Waits for the reload to stop, then drains the main looper, because change events are
	 * delivered through it. The task returned may be one that was already running.
	 */
	private WeatherLoadTask reload(boolean force) throws Exception {
		WeatherLoadTask task = myWeather.reload(force);
		waitFor(() -> !task.isRunning());
		shadowOf(Looper.getMainLooper()).idle();
		return task;
	}

	@Test
	public void locationReflectsItsCachedWeatherAndItsIcao() throws Exception {
		// Fills the shared weather cache for LONDON before the location gets an id, so the values
		// checked next come from what this load stored.
		WeatherLoadTask load = new WeatherLoadTask(new WeatherRequest(LONDON, "current"));
		load.start();
		waitFor(() -> !load.isRunning());
		AppLog.isOn = true;
		myLocation.setLocationId(LocationManager.ID_HOME);
		assertEquals(13f, myWeather.getWeather().temperature, 0);
		assertEquals("mostlyCloudy", myWeather.getWeather().clouds);
		assertNotNull(myWeather.getUpdateTime());
		assertEquals("metar", myWeather.getDataProviderId());
		// StubServer builds the link as its own URL plus "/station/" and the station id, so EGLC
		// here is the station the load used.
		assertTrue(myWeather.getWeatherLink().url.endsWith("/station/EGLC"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("EGLC", LocationInfoCollection.geti().get(LONDON).getServerInfo().getIcao());
		AppLog.isOn = false;

		// Debug JSON overrides the cached weather: -5 replaces 13 while it is set, and null brings
		// the cached 13 back.
		myWeather.setDebugJson(new JSONObject("{\"temperature\": {\"value\": -5}}"));
		assertEquals(-5f, myWeather.getWeather().temperature, 0);
		myWeather.setDebugJson(null);
		assertEquals(13f, myWeather.getWeather().temperature, 0);
	}

	@Test
	public void reloadIsSharedAndOnlyOwnLoadsAreForwarded() throws Exception {
		myLocation.setLocationId(LocationManager.ID_HOME);
		WeatherLoadTask task = myWeather.reload(true);
		// A second forced reload while the first is still running returns the same task, so only
		// one onNewTask event is expected.
		assertSame(task, myWeather.reload(true));
		waitFor(() -> !task.isRunning());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, myNewTasks.size());
		assertSame(task, ((TaskEvent) myNewTasks.get(0)).getTask());
		assertEquals(1, myChanges.size());
		assertEquals(13f, myWeather.getWeather().temperature, 0);

		// A load for another location id goes through the same manager. The unchanged counts show
		// that the weather ignores loads it did not start.
		WeatherLoadTask other = new WeatherLoadTask(new WeatherRequest("5128581", "current"));
		other.start();
		waitFor(() -> !other.isRunning());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, myNewTasks.size());
		assertEquals(1, myChanges.size());
	}

	@Test
	public void providerChangeReloadsFromTheNewSource() throws Exception {
		myLocation.setLocationId(LocationManager.ID_HOME);
		reload(false);
		LocationInfo info = LocationInfoCollection.geti().get(LONDON);
		info.setCurrentProviderId("wunderground");
		info.apply();
		WeatherRequest request = myWeather.createLoadRequest();
		assertEquals("wunderground", request.providerId);
		// Three changes in all, the first from the reload above. The next line waits for the
		// wunderground load to leave the manager before the value is read.
		waitFor(() -> myChanges.size() == 3);
		waitFor(() -> WeatherManager.geti().findLoadTask(LONDON, "current", "wunderground") == null);
		shadowOf(Looper.getMainLooper()).idle();
		// 13.4 differs from the metar reading of 13, which shows the value came from the new
		// provider. The tolerance covers float rounding of 13.4.
		assertEquals(13.4f, myWeather.getWeather().temperature, 0.001);
		assertEquals("wunderground", myWeather.getDataProviderId());

		// Applying new station info changes the station id of the next load request.
		info.setStationInfo(StationInfo.fromJson(new JSONObject("{\"id\": \"EGLL\", \"type\": \"airport\"}")));
		info.apply();
		assertEquals("EGLL", myWeather.createLoadRequest().stationId);
	}

	@Test
	public void updaterLoadsAgainAfterTheDelayUntilDisposed() throws Exception {
		myLocation.setLocationId(LocationManager.ID_HOME);
		// Seeds a node with a successful download just now and maxAge 0, so the auto-updater's
		// next load comes after a delay rather than at once.
		WeatherManager.geti().getCache().setNode(LONDON, "current", null, new JSONObject(
			"{\"successfulDownloadTime\": \"" + TimeUtil.format(TimeUtil.now(), Float.NaN)
			+ "\", \"downloadTime\": \"2020-01-01T00:00:00Z\", \"httpHeaders\": {\"maxAge\": 0}}"));
		myWeather.getAutoUpdater().setRequest(myWeather.createLoadRequest());
		// Taken as a baseline, because earlier steps may already have reached the server.
		int requests = myServer.getRequestCount();
		// No request within 64 s of looper time but one by 66 s, which pins when the delayed load
		// runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(64));
		assertEquals(requests, myServer.getRequestCount());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The load itself finishes off the looper, so the test waits for its change event before
		// counting requests.
		waitFor(() -> myChanges.size() == 1);
		assertEquals(requests + 1, myServer.getRequestCount());

		// After dispose, an hour of looper time brings no further request, because disposing the
		// location stops its updater.
		myLocation.dispose();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
		assertEquals(requests + 1, myServer.getRequestCount());
	}
}
