/*
 * Robolectric tests of the station list as the properties screen launches it for London at night.
 * The tests cover the list of Auto followed by the stations near the coordinates, and Auto alone
 * without coordinates. They also cover each row's weather load and its provider and station query,
 * de-duplication and failed weather loads, the error view with retry, and returning a choice and
 * cancelling loads on close. nowhere and freePort give a script URL that refuses connections. rows
 * lays the list out, which starts the rows' loads, and encodes each row as text.
 */
package yo.host.ui.location.properties;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static yo.TestSupport.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import rs.lib.AppLog;
import yo.app.R;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.StationInfo;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.ui.weather.WeatherIcon;
import yo.stub.StubServer;
import yo.widget.IconResources;

@RunWith(RobolectricTestRunner.class)
public class StationListTest {
	/** As the properties screen starts it for London, at night. */
	private static ActivityController<StationListActivity> start(String scriptUrl, boolean withCoordinates) {
		// Coordinates are optional because one test checks the list without them.
		Intent intent = new Intent().putExtra("extraLocationId", LONDON).putExtra("extraServerScriptUrl", scriptUrl).putExtra("extraIsNight", true);
		if (withCoordinates) intent.putExtra("extraLatitudeId", 51.51).putExtra("extraLongitudeId", -0.13);
		return Robolectric.buildActivity(StationListActivity.class, intent).setup();
	}

	private static ListView list(ActivityController<StationListActivity> controller) {
		return controller.get().findViewById(R.id.station_list);
	}

	/** The script URL at a port where no server listens (yet). */
	private static String nowhere(int port) {
		return "http://127.0.0.1:" + port + "/cgi-bin/wimo/server/index.pl";
	}

	private static int freePort() throws Exception {
		// The socket is closed on return, so the port is free again, and a later test binds a
		// StubServer to it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Lays the rows out, which starts their weather loads; tells each row's title (summary), or its spinner or weather. */
	private static List<String> rows(ListView list, boolean weather) {
		// Populating the rows is what creates their views and starts each row's weather load.
		shadowOf(list).populateItems();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView temperature = row.findViewById(R.id.temperature);
			ImageView icon = row.findViewById(R.id.weather_icon);
			// In weather mode a row reads like "+13° #5": "..." while loading, then the
			// temperature, then the icon's WeatherIcon offset. An empty string means no weather.
			String text = weather ? "" : ((TextView) row.findViewById(R.id.title)).getText() + " (" + ((TextView) row.findViewById(R.id.summary)).getText() + ")";
			if (weather && row.findViewById(R.id.progress).getVisibility() == View.VISIBLE) text += "...";
			if (weather && temperature.getVisibility() == View.VISIBLE) text += temperature.getText();
			if (weather && icon.getVisibility() == View.VISIBLE) text += " #" + (shadowOf(icon.getDrawable()).getCreatedFromResId() - IconResources.getBaseId(null));
			rows.add(text);
		}
		return rows;
	}

	@Test
	public void listsAutoThenTheStationsNearTheCoordinates() throws Exception {
		server();
		ActivityController<StationListActivity> controller = start(YoServer.geti().getServerScriptUrl(), true);
		ListView list = list(controller);
		// A count above 1 means the station list has arrived after the Auto row.
		waitFor(() -> list.getCount() > 1);
		assertEquals("London / Weather station", controller.get().getTitle());
		assertEquals("[Auto (We recommend), Camden Town (ILONDON12), Airport London City (EGLC), Airport London Heathrow (EGLL), "
			+ "Airport New York John F. Kennedy (KJFK), Brooklyn Heights (KNYBROOK7)]", rows(list, false).toString());
		// Auto is checked because London has no station set.
		assertEquals(0, list.getCheckedItemPosition());
		assertTrue(shadowOf(controller.get()).clickMenuItem(android.R.id.home)); // up to the properties screen
	}

	@Test
	public void withoutCoordinatesOnlyAutoIsShownAndChosen() throws Exception {
		server();
		// Without coordinates no station list is requested, so the unreachable script URL causes
		// no error view.
		ActivityController<StationListActivity> controller = start(nowhere(freePort()), false);
		ListView list = list(controller);
		waitFor(() -> !rows(list, true).contains("..."));
		// Auto's weather still loads through the app's server, which reports rain.
		assertEquals("[+13° #" + WeatherIcon.RAIN + "]", rows(list, true).toString());
		assertEquals(View.GONE, controller.get().findViewById(R.id.errorView).getVisibility());

		shadowOf(list).performItemClick(0);
		Intent result = shadowOf(controller.get()).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
		// Choosing Auto returns no extras, which the properties screen reads as resetting to Auto.
		assertNull(result.getStringExtra("extraProviderId"));
		assertNull(result.getStringExtra("extraStationId"));
		assertNull(result.getStringExtra("extraStationJson"));
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void eachRowLoadsItsStationsWeather() throws Exception {
		server();
		// This flag makes downloads log their URLs. The loop below strips each URL up to London's
		// location parameter, leaving "" for Auto and the provider and station query for the
		// others.
		AppLog.logDownloadUrl = true;
		try {
			ListView list = list(start(YoServer.geti().getServerScriptUrl(), true));
			waitFor(() -> list.getCount() > 1 && !rows(list, true).contains("..."));
			// Auto (the server's pick: London City), Camden Town (partly cloudy, at night), London City, Heathrow, JFK, Brooklyn Heights
			assertEquals("[+13° #5, +13° #3, +13° #5, +13° #5, -2° #6, -1° #1]", rows(list, true).toString());
		} finally {
			AppLog.logDownloadUrl = false;
		}
		List<String> sources = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.msg.startsWith("Download weather")) sources.add(item.msg.replaceAll(".*location=" + LONDON, ""));
		}
		assertTrue(sources.toString(), sources.containsAll(List.of("", "&provider=wunderground&station=pws:ILONDON12", "&provider=metar&station=EGLC")));
		// Checks, by looking up each drawable field by name, that icon ids are consecutive. The
		// offsets used in rows depend on this.
		for (int i = 0; i <= WeatherIcon.UNSUPPORTED; i++) { // the icons' ids follow each other in WeatherIcon's order
			assertEquals(IconResources.getBaseId(null) + i, R.drawable.class.getField(String.format("weather_icon_%02d", i)).getInt(null));
		}
	}

	@Test
	public void repeatedIdsShowOnceAndFailedLoadsShowNoWeather() throws Exception {
		server();
		// With ILONDON12 as London's station, the checked row becomes 2 once the duplicate EGLC is
		// dropped.
		LocationInfoCollection.geti().get(LONDON).setStationInfo(StationInfo.fromJson(new JSONObject("{\"id\": \"ILONDON12\", \"type\": \"pws\"}")));
		String city = "{\"id\": \"EGLC\", \"name\": \"City\", \"type\": \"airport\"}";
		// The repointed server returns this body for every request, so the station list loads but
		// each weather load fails on the error.
		HttpServer server = serve("{\"station\": [" + city + ", " + city + ", {\"id\": \"ILONDON12\", \"name\": \"Camden\", \"type\": \"pws\"}],"
			+ " \"error\": {\"id\": \"x\", \"$t\": \"no weather\"}}", new CountDownLatch(0));
		try {
			ListView list = list(start(YoServer.geti().getServerScriptUrl(), true));
			waitFor(() -> list.getCount() > 1 && !rows(list, true).contains("..."));
			assertEquals("[Auto (We recommend), Airport City (EGLC), Camden (ILONDON12)]", rows(list, false).toString());
			assertEquals("[, , ]", rows(list, true).toString());
			assertEquals(2, list.getCheckedItemPosition());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aFailedRequestShowsTheErrorAndRetryLoadsAgain() throws Exception {
		server();
		int port = freePort();
		// Nothing listens on the port yet, so the station request fails and the error view
		// appears.
		StationListActivity activity = start(nowhere(port), true).get();
		View errorView = activity.findViewById(R.id.errorView);
		ListView list = activity.findViewById(R.id.station_list);
		waitFor(() -> errorView.getVisibility() == View.VISIBLE);
		assertEquals("Error", ((TextView) activity.findViewById(R.id.label)).getText());
		TextView retry = activity.findViewById(R.id.retryButton);
		assertEquals("Retry", retry.getText());

		// Binding the StubServer to the same port makes the retry succeed without changing the
		// URL.
		StubServer server = StubServer.start(new File("stubs/example-data.json"), port);
		try {
			View progress = activity.findViewById(R.id.progress_container);
			retry.performClick();
			// The progress container shows as soon as retry is clicked, before any reply.
			assertEquals(View.VISIBLE, progress.getVisibility());
			waitFor(() -> list.getVisibility() == View.VISIBLE);
			assertEquals(View.GONE, progress.getVisibility());
			// Six rows means Auto plus the example's five stations.
			assertEquals(6, list.getCount());
			assertEquals(View.GONE, errorView.getVisibility());
		} finally {
			server.stop();
		}
	}

	@Test
	public void choosingAStationReturnsItAndClosingCancelsTheLoads() throws Exception {
		server();
		// The StubServer URL is captured before serve repoints the app, so stations come from it
		// while weather loads hang on the latch.
		String stations = YoServer.geti().getServerScriptUrl();
		CountDownLatch hold = new CountDownLatch(1);
		HttpServer weather = serve("{}", hold);
		try {
			ActivityController<StationListActivity> controller = start(stations, true);
			ListView list = list(controller);
			waitFor(() -> list.getCount() > 1);
			rows(list, false);
			Field field = StationListActivity.class.getDeclaredField("weatherLoadTasks");
			field.setAccessible(true);
			// The map is copied because the activity's own map may change when the activity is
			// destroyed.
			Map<?, WeatherLoadTask> loads = new HashMap<>((Map<?, WeatherLoadTask>) field.get(controller.get()));
			// There is one load for each of the six rows.
			assertEquals(6, loads.size());

			shadowOf(list).performItemClick(1);
			Intent result = shadowOf(controller.get()).getResultIntent();
			assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
			assertEquals("wunderground", result.getStringExtra("extraProviderId"));
			assertEquals("pws:ILONDON12", result.getStringExtra("extraStationId"));
			assertEquals("Camden Town", new JSONObject(result.getStringExtra("extraStationJson")).getString("name"));
			assertTrue(controller.get().isFinishing());
			controller.pause().stop().destroy();
			// Closing the activity cancels every row's load that is still held.
			for (WeatherLoadTask load : loads.values()) assertTrue(load.isCancelled());
		} finally {
			// Opening the latch lets the held handlers answer before the server stops.
			hold.countDown();
			weather.stop(0);
		}
	}
}
