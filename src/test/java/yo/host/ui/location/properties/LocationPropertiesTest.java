/*
 * Robolectric tests of the location properties screen and its three rows: current provider,
 * station and forecast provider. setUp registers London as home through server() and records each
 * provider-change event, so tests can check that exactly one fired per choice. Some tests preload
 * weather with WeatherLoadTask and wait for it, because rows and dialog entries show what has
 * already been loaded. Helpers read rows by calling the adapters' getView directly, so the
 * assertions need no layout pass.
 */
package yo.host.ui.location.properties;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static yo.TestSupport.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import rs.lib.event.Event;
import yo.app.R;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;

@RunWith(RobolectricTestRunner.class)
public class LocationPropertiesTest {
	private LocationInfo myInfo;
	private final List<Event> myProviderChanges = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		server();
		myInfo = LocationInfoCollection.geti().get(LONDON);
		// Collects the manager's provider-change events for this test's count checks.
		WeatherManager.geti().onProviderChange.add(myProviderChanges::add);
	}

	private LocationPropertiesActivity start() {
		return start("#home");
	}

	private LocationPropertiesActivity start(String locationId) {
		Intent intent = new Intent().putExtra(LocationPropertiesActivity.EXTRA_LOCATION_ID, locationId);
		return Robolectric.buildActivity(LocationPropertiesActivity.class, intent).setup().get();
	}

	private static String summary(Activity activity, int row) {
		ListView list = list(activity);
		// Passing a null convertView builds a fresh row, so the text reflects the state at the
		// moment of the call.
		View view = list.getAdapter().getView(row, null, list);
		return ((TextView) view.findViewById(android.R.id.text2)).getText().toString();
	}

	private static ListView list(Activity activity) {
		return (ListView) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static View row(AlertDialog dialog, int position) {
		ListAdapter adapter = dialog.getListView().getAdapter();
		return adapter.getView(position, null, dialog.getListView());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheThreeRows() throws Exception {
		// Loading London's current weather first gives the station row a server-picked station to
		// name after "Auto:".
		WeatherLoadTask load = new WeatherLoadTask(new WeatherRequest(LONDON, "current"));
		load.start();
		waitFor(() -> !load.isRunning());
		myInfo.setCurrentProviderId("metar");
		LocationPropertiesActivity activity = start();
		assertEquals("London", activity.getTitle().toString());
		assertEquals("Airports (METAR)", summary(activity, 0));
		assertEquals("Auto: EGLC London City", summary(activity, 1));
		assertEquals("Auto", summary(activity, 2));
	}

	@Test
	public void currentProviderDialogShowsEachProvidersWeatherAndTheChoiceApplies() throws Exception {
		// Preloading the METAR weather lets row 1 show its temperature at once, while row 2's
		// personal stations entry is still loading.
		WeatherRequest metar = new WeatherRequest(LONDON, "current");
		metar.providerId = "metar";
		WeatherLoadTask load = new WeatherLoadTask(metar);
		load.start();
		waitFor(() -> !load.isRunning());
		LocationPropertiesActivity activity = start();
		shadowOf(list(activity)).performItemClick(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("+13\u00b0", text(row(dialog, 1), R.id.temperature));
		assertEquals(View.VISIBLE, row(dialog, 2).findViewById(R.id.progress).getVisibility());
		assertEquals("Personal weather stations", text(row(dialog, 2), R.id.title));
		// Row 0, Auto, is the one marked as selected, because no provider has been chosen yet.
		assertTrue(row(dialog, 0).findViewById(R.id.selector).isActivated());
		waitFor(() -> row(dialog, 2).findViewById(R.id.progress).getVisibility() == View.GONE);
		assertEquals("+13\u00b0", text(row(dialog, 2), R.id.temperature));
		assertEquals(View.VISIBLE, row(dialog, 2).findViewById(R.id.weather_icon).getVisibility());

		// A station is set first so the test can show that choosing a provider clears it.
		myInfo.setStationInfo(yo.lib.model.location.StationInfo.fromJson(new JSONObject("{\"id\": \"EGLL\"}")));
		shadowOf(dialog).clickOnItem(2);
		assertEquals("wunderground", myInfo.getCurrentProviderId());
		assertNull(myInfo.getStationInfo());
		// The choice fires exactly one provider-change event.
		assertEquals(1, myProviderChanges.size());
		assertEquals("Personal weather stations", summary(activity, 0));
		assertEquals("Auto", summary(activity, 1));
	}

	@Test
	public void closingCancelsTheDialogsLoads() {
		// This screen is opened with London's own id rather than "#home".
		org.robolectric.android.controller.ActivityController<LocationPropertiesActivity> controller = Robolectric.buildActivity(
			LocationPropertiesActivity.class, new Intent().putExtra(LocationPropertiesActivity.EXTRA_LOCATION_ID, LONDON)).setup();
		shadowOf(list(controller.get())).performItemClick(0);
		// Opening the current-provider dialog starts a METAR load, which destroying the activity
		// must cancel.
		assertNotNull(WeatherManager.geti().findLoadTask(LONDON, "current", "metar"));
		controller.destroy();
		assertNull(WeatherManager.geti().findLoadTask(LONDON, "current", "metar"));
	}

	@Test
	public void forecastDialogOffersNwsOnlyInTheUsa() throws Exception {
		LocationPropertiesActivity activity = start();
		shadowOf(list(activity)).performItemClick(2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Outside the USA the forecast dialog has two entries, and item 1 is personal weather
		// stations.
		assertEquals(2, dialog.getListView().getAdapter().getCount());
		shadowOf(dialog).clickOnItem(1);
		assertEquals("wunderground", myInfo.getForecastProviderId());
		assertEquals("Personal weather stations", summary(activity, 2));

		// With "usa" true, the entry at index 1 becomes nws instead.
		LocationInfoCollection.geti().add(LocationInfo.fromJson(new JSONObject("{\"id\": \"5128581\", \"name\": \"New York\", \"usa\": true}")));
		shadowOf(list(start("5128581"))).performItemClick(2);
		assertEquals("nws", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(1));
	}

	@Test
	public void stationRowOpensTheStationListAndAppliesItsChoice() throws Exception {
		LocationPropertiesActivity activity = start();
		shadowOf(list(activity)).performItemClick(1);
		// The station row starts the list for a result and passes the location's id, coordinates,
		// script URL and day or night.
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(StationListActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(LONDON, intent.getStringExtra("extraLocationId"));
		assertEquals(51.51, intent.getDoubleExtra("extraLatitudeId", 0), 0);
		assertEquals(-0.13, intent.getDoubleExtra("extraLongitudeId", 0), 0);
		assertTrue(intent.getStringExtra("extraServerScriptUrl").endsWith("/cgi-bin/wimo/server/index.pl"));
		assertTrue(intent.hasExtra("extraIsNight"));

		// The result carries the provider, the prefixed station id and the station's JSON. The
		// screen applies all three and fires one change.
		Intent result = new Intent().putExtra("extraProviderId", "wunderground").putExtra("extraStationId", "pws:ILONDON12")
			.putExtra("extraStationJson", "{\"id\": \"ILONDON12\", \"name\": \"Camden Town\", \"type\": \"pws\"}");
		shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, result);
		assertEquals("wunderground", myInfo.getCurrentProviderId());
		assertEquals("pws:ILONDON12", myInfo.getStationInfo().getId());
		assertEquals(1, myProviderChanges.size());
		assertEquals("ILONDON12 Camden Town", summary(activity, 1));

		// A result without extras means Auto, so both the provider and the station are cleared.
		shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent());
		assertNull(myInfo.getCurrentProviderId());
		assertNull(myInfo.getStationInfo());
		assertEquals("Auto", summary(activity, 1));
	}
}
