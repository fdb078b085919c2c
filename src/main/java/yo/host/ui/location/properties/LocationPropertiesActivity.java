/*
 * Shows three rows for one location (current weather provider, weather station and forecast
 * provider) and writes the user's choices back to that location's LocationInfo. onCreate resolves
 * the intent's location id, fills the rows from the stored info and hands the same row list to
 * ProviderPicker. The picker's selection listener and the station list's result both end in
 * updateSummaries, which rewrites every row's summary and redraws the list. A tap on the station
 * row opens StationListActivity for a result, and any other row opens the picker's dialog. Each
 * change goes through LocationInfo setters followed by apply(), which saves the collection.
 */
package yo.host.ui.location.properties;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.AppLog;
import rs.lib.locale.Translator;
import rs.lib.ui.PropertyItem;

import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.StationInfo;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherUtil;

/**
 * The weather sources of one location: the current weather provider, its station and the
 * forecast provider.
 */
public class LocationPropertiesActivity extends AppCompatActivity {
	public static final String EXTRA_LOCATION_ID = "extraLocationId";
	/**
	 * Request code that onActivityResult matches, so that only the station list's answer changes
	 * the location.
	 */
	private static final int REQUEST_STATION = 1;

	private LocationInfo myLocationInfo;
	private ProviderPicker myProviderPicker;
	/**
	 * onCreate fixes the row order as current, station, forecast, and onActivityResult relies on
	 * index 0 being the current row.
	 */
	private final List<PropertyItem> myItems = new ArrayList<>();
	private ArrayAdapter<PropertyItem> myAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// resolveId turns "#home" into the home location's id and passes any other id unchanged;
		// the collection also ignores a "gn:" prefix on lookup.
		String locationId = Host.getInstance().getDataManager().getLocationManager().resolveId(getIntent().getStringExtra(EXTRA_LOCATION_ID));
		myLocationInfo = LocationInfoCollection.geti().get(locationId);
		setTitle(myLocationInfo.getName());

		PropertyItem current = new PropertyItem("current", Translator.translate("Current weather"));
		// valueOf turns a null provider id into "", which updateSummaries shows as "Auto".
		current.value = valueOf(myLocationInfo.getCurrentProviderId());
		PropertyItem forecast = new PropertyItem("forecast", Translator.translate("Forecast"));
		forecast.value = valueOf(myLocationInfo.getForecastProviderId());
		myItems.add(current);
		// The station row has no value of its own; its summary comes from the picker's
		// describeStation.
		myItems.add(new PropertyItem("station", Translator.translate("Weather station")));
		myItems.add(forecast);
		// The picker gets the same list object, so rows it changes are the rows this activity
		// lists.
		myProviderPicker = new ProviderPicker(this, myItems);
		myProviderPicker.setSelectionListener(new ProviderPicker.SelectionListener() {
			@Override
			public void onItemSelected(PropertyItem item) {
				// Only a forecast choice is written to the location here; the summaries are
				// refreshed for every selection.
				if ("forecast".equals(item.key)) {
					myLocationInfo.setForecastProviderId(myProviderPicker.getForecastProviderId());
					myLocationInfo.apply();
				}
				updateSummaries();
			}
		});
		// This first call runs before myAdapter exists, which is why updateSummaries checks the
		// adapter for null.
		updateSummaries();

		// Each row has two lines: the title goes in text1 and the summary, parsed as HTML, in
		// text2, replacing the text the base getView puts in text1.
		myAdapter = new ArrayAdapter<PropertyItem>(this, android.R.layout.simple_list_item_2, android.R.id.text1, myItems) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				PropertyItem item = getItem(position);
				((TextView) view.findViewById(android.R.id.text1)).setText(item.title);
				((TextView) view.findViewById(android.R.id.text2)).setText(Html.fromHtml(item.summary));
				return view;
			}
		};
		ListView list = new ListView(this);
		list.setAdapter(myAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter is backed by myItems, so a list position is also an index into
				// myItems.
				PropertyItem item = myItems.get(position);
				if ("station".equals(item.key)) {
					openStationList();
				} else {
					myProviderPicker.showProviderDialog(item);
				}
			}
		});
		setContentView(list);
	}

	@Override
	protected void onDestroy() {
		// Stops any loading the picker still has running before the activity is destroyed.
		myProviderPicker.cancelLoading();
		super.onDestroy();
	}

	private void openStationList() {
		Intent intent = new Intent(this, StationListActivity.class);
		// The station list gets the location id, its coordinates, the server script URL and the
		// night flag, each under its own extra key.
		intent.putExtra("extraLocationId", myLocationInfo.getId());
		intent.putExtra("extraLatitudeId", myLocationInfo.getLatitude());
		intent.putExtra("extraLongitudeId", myLocationInfo.getLongitude());
		intent.putExtra("extraServerScriptUrl", YoServer.geti().getServerScriptUrl());
		intent.putExtra("extraIsNight", isNight());
		startActivityForResult(intent, REQUEST_STATION);
	}

	/**
	 * The station list's choice sets the location's provider and station; Auto clears both.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled result, or a result for any other request, leaves the location unchanged.
		if (requestCode != REQUEST_STATION || resultCode != RESULT_OK) {
			return;
		}
		String providerId = data.getStringExtra("extraProviderId");
		String stationJson = data.getStringExtra("extraStationJson");
		StationInfo station = null;
		try {
			// A missing station JSON gives a null station (Auto). A malformed one is logged and
			// also leaves the station null, so the provider below is still stored.
			station = stationJson != null ? StationInfo.fromJson(new JSONObject(stationJson)) : null;
		} catch (JSONException e) {
			AppLog.logException(e);
		}
		// Each setter marks a provider change only when its value differs, so the single apply()
		// below saves the collection and announces the change at most once.
		myLocationInfo.setCurrentProviderId(providerId);
		myLocationInfo.setStationInfo(station);
		myLocationInfo.apply();
		// Keeps the picker and row 0 in step with the stored choice before the summaries are
		// redrawn.
		myProviderPicker.setCurrentProviderId(providerId);
		myItems.get(0).value = valueOf(providerId);
		updateSummaries();
	}

	private void updateSummaries() {
		for (PropertyItem item : myItems) {
			if ("station".equals(item.key)) {
				item.summary = myProviderPicker.describeStation();
			} else {
				// For example, the value "metar" shows "Airports (METAR)", the value "" shows the
				// translated "Auto", and an unknown id is shown as it is.
				item.summary = "".equals(item.value) ? Translator.translate("Auto") : WeatherManager.getProviderName(item.value);
			}
		}
		if (myAdapter != null) {
			myAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Maps null to "", so a row's value is never null.
	 */
	private static String valueOf(String providerId) {
		return providerId != null ? providerId : "";
	}

	public LocationInfo getLocationInfo() {
		return myLocationInfo;
	}

	/**
	 * This app has no geo-location, so no location is geo-located.
	 */
	public GeoLocationInfo getGeoLocationInfo() {
		return null;
	}

	public boolean isNight() {
		return WeatherUtil.isNight();
	}
}
