/*
 * Robolectric tests of the main screen. server() supplies London as the home location, backed by
 * StubServer on the example data. The tests cover the home weather and a provider change made
 * through the properties screen that redraws the icon. They also check that a failed load leaves
 * the temperature hidden, and that a picture landscape file opened by a VIEW intent reaches the
 * stage or shows its error. The helpers turn views into comparable values: text gives null for a
 * hidden view, and icon gives a WeatherIcon offset.
 */
package yo.host.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static yo.TestSupport.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import yo.app.R;
import yo.host.ui.location.properties.LocationPropertiesActivity;
import yo.lib.model.weather.WeatherManager;
import yo.lib.stage.landscape.LandPart;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.ui.weather.WeatherIcon;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Returns null while the view is hidden, which lets waitFor detect when the weather has
	 * arrived.
	 */
	private static String text(MainActivity activity, int id) {
		TextView view = (TextView) activity.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/**
	 * Subtracting the first icon's id works because the icon drawables' ids are consecutive in
	 * WeatherIcon's order, as StationListTest checks.
	 */
	private static int icon(MainActivity activity) {
		return shadowOf(((ImageView) activity.findViewById(R.id.weather_icon)).getDrawable()).getCreatedFromResId() - R.drawable.weather_icon_00;
	}

	@Test
	public void showsTheHomeWeatherAndOpensItsProperties() throws Exception {
		server();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("London", text(activity, R.id.location_name));
		waitFor(() -> text(activity, R.id.temperature) != null);
		assertEquals("+13\u00b0C", text(activity, R.id.temperature));
		assertEquals(WeatherIcon.RAIN, icon(activity));

		activity.findViewById(R.id.properties_button).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The screen passes the "#home" alias, not London's own id.
		assertEquals("#home", intent.getStringExtra(LocationPropertiesActivity.EXTRA_LOCATION_ID));
		LocationPropertiesActivity properties = Robolectric.buildActivity(LocationPropertiesActivity.class, intent).setup().get();
		// Row 0 is the current-provider row. In its dialog, item 2 is personal weather stations.
		shadowOf((ListView) ((FrameLayout) properties.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(2);
		// The new provider's weather loads asynchronously, so the test waits for the icon to
		// change.
		waitFor(() -> icon(activity) != WeatherIcon.RAIN);
		int partlyCloudy = icon(activity);
		// Either variant passes, because the day or night choice depends on when the test runs.
		assertTrue(partlyCloudy == WeatherIcon.PARTLY_CLOUDY_DAY || partlyCloudy == WeatherIcon.PARTLY_CLOUDY_NIGHT);
	}

	@Test
	public void aFailedLoadLeavesTheScreenWithoutWeather() throws Exception {
		server();
		// serve repoints the app's server at a reply that carries only an error. The zero-count
		// latch lets it answer at once.
		HttpServer failing = serve("{\"error\": {\"id\": \"down\", \"$t\": \"down\"}}", new CountDownLatch(0));
		try {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			// The load task disappears from the manager once it has finished, here with the error.
			waitFor(() -> WeatherManager.geti().findLoadTask(LONDON, "current", null) == null);
			assertNull(text(activity, R.id.temperature));
			assertFalse(activity.isFinishing());
		} finally {
			failing.stop(0);
		}
	}

	@Test
	public void opensAPictureLandscapeOnItsStage() throws Exception {
		server();
		File dir = Files.createTempDirectory("landscape").toFile();
		try (FileOutputStream out = new FileOutputStream(new File(dir, LandscapeInfo.PHOTO_FILE_NAME))) {
			// A 200x100 JPEG fits any texture maximum, so the scale stays 1 and the part keeps its
			// 200 width.
			Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		File file = new File(dir, LandscapeInfo.LANDSCAPE_INFO_FILE_NAME);
		Files.write(file.toPath(), "{\"id\": \"lake\", \"type\": \"picture\", \"name\": \"Lake\"}".getBytes());
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), LandscapeInfo.MIME_TYPE);
		// The manifest must route a file of the landscape MIME type to MainActivity.
		assertEquals(MainActivity.class.getName(),
			RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		waitFor(() -> !activity.getStage().getPreloadTask().isRunning());
		LandPart part = activity.getStage().getLandscape().getParts().get(0);
		assertEquals(200, part.getWidth(), 0);
		assertEquals("Lake", text(activity, R.id.landscape_label));

		// The same file is rewritten with invalid content. A new activity shows an error naming
		// the file and does not finish.
		Files.write(file.toPath(), "not a landscape".getBytes());
		MainActivity other = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		assertEquals("Not a landscape: landscape.ywlj", text(other, R.id.landscape_label));
		assertFalse(other.isFinishing());
	}
}
