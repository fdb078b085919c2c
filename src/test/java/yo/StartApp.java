package yo;

import static yo.TestSupport.waitFor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rs.lib.data.JsonUtils;
import yo.host.ui.MainActivity;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.server.YoServer;
import yo.stub.StubServer;

/**
 * The README's start: the weather server stand-in on a data file (-Ddata=, the example by
 * default), the data's first location as the home location, the launcher in Robolectric, and what
 * its screen shows once the weather has arrived. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		File data = new File(System.getProperty("data", "stubs/example-data.json"));
		StubServer server = StubServer.start(data, 0);
		YoServer.geti().setServerUrl(server.getUrl());
		JSONObject home = JsonUtils.readFromFile(data).getJSONArray("locations").getJSONObject(0);
		LocationInfoCollection.geti().add(LocationInfo.fromJson(home));
		LocationInfoCollection.geti().setHomeId(home.getString("id"));

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> activity.findViewById(yo.app.R.id.temperature).getVisibility() == View.VISIBLE);
		System.out.println("Server: " + server.getUrl() + ", data: " + data);
		print(activity.getWindow().getDecorView());
		server.stop();
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			print(((ViewGroup) view).getChildAt(i));
		}
	}
}
