/*
 * Decodes the landscape's photo on a worker thread only to learn its pixel size. It then sets the
 * texture's size on the main thread, scaled down so the longer side fits the renderer's largest
 * texture. Builder is the texture's loader and makes a new task for each load. doStart reads the
 * path and the maximum size before it spawns the worker. The worker recycles the bitmap at once
 * and posts a single Runnable back. That Runnable finishes with an error, or stores scale and the
 * size and calls done, unless the task stopped running in the meantime.
 */
package yo.lib.stage.landscape.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

import rs.lib.AppException;
import rs.lib.AppHost;
import rs.lib.data.JsonUtils;
import rs.lib.display.BaseTexture;
import rs.lib.task.BaseTask;

import yo.lib.stage.landscape.LandscapeInfo;

/**
 * Decodes the landscape's photo on a worker thread, scaled down to fit the renderer's largest
 * texture, and gives the texture its size; finishes on the main thread.
 */
public class PhotoLandscapeTextureLoadTask extends BaseTask {
	/**
	 * Holds the texture and info so that each create call gives a fresh task bound to them.
	 */
	public static class Builder implements BaseTexture.Loader {
		private final BaseTexture myTexture;
		private final LandscapeInfo myInfo;

		public Builder(BaseTexture texture, LandscapeInfo info) {
			myTexture = texture;
			myInfo = info;
		}

		@Override
		public BaseTask create() {
			return new PhotoLandscapeTextureLoadTask(myTexture, myInfo);
		}
	}

	public Context activityContext;
	/**
	 * The photo's size times this scale is the texture's size.
	 */
	public float scale = 1;
	private final BaseTexture myTexture;
	private final LandscapeInfo myInfo;

	private PhotoLandscapeTextureLoadTask(BaseTexture texture, LandscapeInfo info) {
		myTexture = texture;
		myInfo = info;
		myName = "PhotoLandscapeTextureLoadTask, " + info.getId();
		// The task runs on the main thread controller's thread, so doStart and the posted finish
		// share that thread.
		setThread(AppHost.geti().mainThreadController.getThread());
	}

	/**
	 * The info's photo, else photo.jpg, in the folder of the info's path.
	 */
	private String getPhotoPath() {
		// Serialising the info into an empty object is how the optional "photo" entry is read
		// here.
		JSONObject json = new JSONObject();
		myInfo.writeJson(json);
		String photo = JsonUtils.getString(json, "photo");
		String landscapePath = LandscapeInfo.normalizeUrl(myInfo.getPath());
		// A null path leaves dir null, and the File then holds just the bare file name.
		String dir = landscapePath == null ? null : new File(landscapePath).getParent();
		return new File(dir, photo != null ? photo : LandscapeInfo.PHOTO_FILE_NAME).getPath();
	}

	@Override
	protected void doStart() {
		final String path = getPhotoPath();
		// Read here on the task's thread, before the worker starts, so the worker never touches
		// the renderer.
		final int maxSize = myTexture.getRenderer().getMaxTextureSize();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				// decodeStream can return null without throwing, so this text stands when no
				// exception is caught.
				String problem = "can't decode";
				try (InputStream in = new FileInputStream(path)) {
					bitmap = BitmapFactory.decodeStream(in);
				} catch (IOException e) {
					problem = e.toString();
				}
				final AppException error = bitmap == null ? new AppException("photoLoadError", path + ": " + problem) : null;
				final int width = bitmap == null ? 0 : bitmap.getWidth();
				final int height = bitmap == null ? 0 : bitmap.getHeight();
				if (bitmap != null) {
					bitmap.recycle();
				}
				// Example: a 4000x2000 photo with a maximum of 2048 gives s = 0.512 and a
				// 2048x1024 texture, while 200x100 gives min(1, 20.48) = 1. On failure both sides
				// are 0 and s comes out as 1, but the error branch ignores it.
				final float s = Math.min(1f, (float) maxSize / Math.max(width, height));
				AppHost.geti().mainThreadController.post(new Runnable() {
					@Override
					public void run() {
						// A task cancelled while decoding drops the result, so it neither finishes
						// nor resizes the texture.
						if (!isRunning()) {
							return;
						}
						if (error != null) {
							errorFinish(error);
							return;
						}
						// scale is stored before done so that anything reacting to the finish can
						// read it.
						scale = s;
						myTexture.setSize(Math.round(width * s), Math.round(height * s));
						done();
					}
				});
			}
		}, myName).start();
	}
}
