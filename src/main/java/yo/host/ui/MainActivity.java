/*
 * Shows the home location's current temperature and weather icon, and keeps them current through
 * the weather's change signal. onCreate wires the views, binds a Location to the home id, shows
 * the weather already held, and asks for a reload when needUpdate says so. A VIEW intent's data is
 * loaded as a landscape onto the stage, and a label shows its name or a failure message. onDestroy
 * unhooks the listener and disposes the location.
 */
package yo.host.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;

import rs.lib.AppLog;
import rs.lib.display.Renderer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.Translator;

import yo.app.R;
import yo.host.Host;
import yo.host.ui.location.properties.LocationPropertiesActivity;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.ui.weather.WeatherIconPicker;
import yo.widget.IconResources;

/**
 * The launcher: the home location's current weather, the stage with a picture landscape that a
 * VIEW intent opens, and the way to the location's properties.
 */
public class MainActivity extends Activity {
	private static final int MAX_TEXTURE_SIZE = 2048;

	private Location myLocation;
	private YoStage myStage;
	private TextView myTemperature;
	private ImageView myWeatherIcon;
	private TextView myLandscapeLabel;
	private final WeatherIconPicker myIconPicker = new WeatherIconPicker();

	/**
	 * Kept in a field so that onDestroy removes the same listener instance that onCreate added.
	 */
	private EventListener onWeatherChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			updateWeather();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		myTemperature = findViewById(R.id.temperature);
		myWeatherIcon = findViewById(R.id.weather_icon);
		myLandscapeLabel = findViewById(R.id.landscape_label);
		TextView propertiesButton = findViewById(R.id.properties_button);
		propertiesButton.setText(Translator.translate("Location properties"));
		propertiesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(MainActivity.this, LocationPropertiesActivity.class);
				// Opens the properties screen for the home location id, the same location this
				// screen shows.
				intent.putExtra(LocationPropertiesActivity.EXTRA_LOCATION_ID, LocationManager.ID_HOME);
				startActivity(intent);
			}
		});

		myLocation = new Location(Host.getInstance().getDataManager().getLocationManager());
		// Added before setLocationId and the reload, so that any change they dispatch reaches
		// updateWeather.
		myLocation.weather.onChange.add(onWeatherChange);
		myLocation.setLocationId(LocationManager.ID_HOME);
		((TextView) findViewById(R.id.location_name)).setText(myLocation.name);
		// Shows the weather already held before any reload completes.
		updateWeather();
		if (myLocation.weather.needUpdate()) {
			myLocation.weather.reload(false);
		}

		myStage = new YoStage(new Renderer(MAX_TEXTURE_SIZE), this);
		openLandscape(getIntent());
	}

	@Override
	protected void onDestroy() {
		// Removed before dispose so the disposed location no longer calls into this destroyed
		// activity.
		myLocation.weather.onChange.remove(onWeatherChange);
		myLocation.dispose();
		super.onDestroy();
	}

	private void updateWeather() {
		Weather weather = myLocation.weather.getWeather();
		String temperature = WeatherUtil.formatTemperature(weather, true);
		// When formatTemperature returns null, both views are hidden (GONE, taking no space) and
		// left unchanged. Otherwise both are shown and refreshed.
		int visibility = temperature != null ? View.VISIBLE : View.GONE;
		myTemperature.setVisibility(visibility);
		myWeatherIcon.setVisibility(visibility);
		if (temperature != null) {
			myTemperature.setText(temperature);
			// The resource id is the base id plus the index the picker returns for this weather
			// and day or night, so index 3 gives the base id plus 3.
			myWeatherIcon.setImageResource(IconResources.getBaseId(null) + myIconPicker.pickForDayTime(weather, WeatherUtil.isNight()));
		}
	}

	/**
	 * A VIEW intent of a landscape description puts that landscape on the stage.
	 */
	private void openLandscape(Intent intent) {
		Uri uri = intent.getData();
		// Any intent that is not a VIEW with a data URI leaves the stage and the label untouched.
		if (!Intent.ACTION_VIEW.equals(intent.getAction()) || uri == null) {
			return;
		}
		// try-with-resources closes the stream after loading. A failure to open the URI is an
		// IOException and ends in the catch below.
		try (InputStream in = getContentResolver().openInputStream(uri)) {
			LandscapeInfo info = LandscapeInfo.loadJson(uri.toString(), in);
			myStage.setLandscape(info);
			myLandscapeLabel.setText(info.getName());
		} catch (IOException | JSONException | LandscapeInfo.LandscapeFormatException e) {
			AppLog.logException(e);
			myLandscapeLabel.setText(Translator.translate("Not a landscape") + ": " + uri.getLastPathSegment());
		}
	}

	public YoStage getStage() {
		return myStage;
	}
}
