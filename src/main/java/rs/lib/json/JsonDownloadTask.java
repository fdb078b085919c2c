/*
 * Downloads a URL with HttpURLConnection on a new thread. The parsed object or an error is then
 * handed back to the main thread through the host's controller, and the task finishes there. A
 * result that arrives after the task has stopped running, as after cancel, is dropped. Cancel
 * disconnects the open connection to cut the worker short.
 */
package rs.lib.json;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import rs.lib.AppException;
import rs.lib.AppHost;
import rs.lib.task.BaseTask;

/**
 * HTTP GET of a JSON document on a worker thread; finishes on the main thread. An empty body
 * finishes with a null json.
 */
public class JsonDownloadTask extends BaseTask {
	private final String myUrl;
	private JSONObject myJson;
	private volatile HttpURLConnection myConnection;

	public JsonDownloadTask(String url) {
		myUrl = url;
		myName = "JsonDownloadTask, url=" + url;
		// Records the main thread as the task's thread, which is where the finish is posted.
		setThread(AppHost.geti().mainThreadController.getThread());
	}

	@Override
	protected void doStart() {
		// Cleared so that a restarted task doesn't expose the object from the previous run.
		myJson = null;
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject json = null;
				AppException error = null;
				try {
					json = load();
				} catch (Exception e) {
					// Every failure becomes an AppException with id "loadError" and the
					// exception's text. This includes a status other than 200, bad JSON, or a
					// disconnect from cancel.
					error = new AppException("loadError", e.toString());
				}
				final JSONObject result = json;
				final AppException resultError = error;
				AppHost.geti().mainThreadController.post(new Runnable() {
					@Override
					public void run() {
						// The task was cancelled in the meantime and has already finished, so this
						// result is ignored.
						if (!isRunning()) {
							return;
						}
						if (resultError != null) {
							errorFinish(resultError);
							return;
						}
						myJson = result;
						done();
					}
				});
			}
		}, myName).start();
	}

	private JSONObject load() throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(myUrl).openConnection();
		// Published through the volatile field so that doCancel, on the main thread, sees the
		// connection the worker opened.
		myConnection = connection;
		try {
			int code = connection.getResponseCode();
			// Only 200 counts as success; a 404, for example, throws "HTTP 404".
			if (code != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + code);
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, n);
				}
			}
			// A body of only whitespace trims to empty, which gives a null json and a successful
			// finish.
			String body = bytes.toString("UTF-8").trim();
			return body.isEmpty() ? null : new JSONObject(body);
		} finally {
			connection.disconnect();
		}
	}

	@Override
	protected void doCancel() {
		// Read once into a local because the worker sets the field concurrently. It is null before
		// the worker has connected, and then nothing is disconnected.
		HttpURLConnection connection = myConnection;
		if (connection != null) {
			connection.disconnect();
		}
	}

	public String getUrl() {
		return myUrl;
	}

	public JSONObject getJson() {
		return myJson;
	}
}
