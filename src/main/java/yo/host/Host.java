package yo.host;

import android.app.Application;

import rs.lib.AppHost;

import yo.app.R;
import yo.lib.model.server.YoServer;

/**
 * The app's start: host services, the weather server and the data model.
 */
public class Host extends Application {
	private static Host ourInstance;

	private DataManager myDataManager;

	public static Host getInstance() {
		return ourInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		ourInstance = this;
		new AppHost();
		// The server is a process singleton, so a second start only points it at the setting.
		String serverUrl = getString(R.string.server_url);
		if (YoServer.geti() == null) {
			YoServer.instantiate(serverUrl);
		} else {
			YoServer.geti().setServerUrl(serverUrl);
		}
		myDataManager = new DataManager(getFilesDir());
	}

	public DataManager getDataManager() {
		return myDataManager;
	}
}
