package rs.lib.json;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import rs.lib.AppException;
import rs.lib.AppHost;
import rs.lib.task.BaseTask;

/**
 * Writes a JSON document to a file on a worker thread; finishes on the main thread. The text is
 * taken at start, so later changes of the document don't reach this write.
 */
public class JsonSaveTask extends BaseTask {
	private final String myPath;
	private final JSONObject myJson;

	public JsonSaveTask(String path, JSONObject json) {
		myPath = path;
		myJson = json;
		myName = "JsonSaveTask, path=" + path;
		setThread(AppHost.geti().mainThreadController.getThread());
	}

	@Override
	protected void doStart() {
		final byte[] text = myJson.toString().getBytes(StandardCharsets.UTF_8);
		new Thread(new Runnable() {
			@Override
			public void run() {
				AppException error = null;
				try (OutputStream out = new FileOutputStream(myPath)) {
					out.write(text);
				} catch (Exception e) {
					error = new AppException("saveError", e.toString());
				}
				final AppException resultError = error;
				AppHost.geti().mainThreadController.post(new Runnable() {
					@Override
					public void run() {
						if (resultError != null) {
							errorFinish(resultError);
						} else {
							done();
						}
					}
				});
			}
		}, myName).start();
	}
}
