package yo.lib.stage;

import android.content.Context;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.display.Renderer;
import rs.lib.task.TaskGroup;

import yo.lib.stage.landscape.LandPart;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeInfo;

/**
 * The stage: preloads its landscape's parts and attaches the landscape when the preload finishes.
 */
public class YoStage {
	public Context activityContext;
	private final Renderer myRenderer;
	private Landscape myLandscape;
	private TaskGroup myPreloadTask;

	private EventListener onPreloadFinish = new EventListener() {
		@Override
		public void onEvent(Event e) {
			TaskGroup task = (TaskGroup) e;
			if (task != myPreloadTask || task.isCancelled()) {
				return;
			}
			myLandscape.attach();
		}
	};

	public YoStage(Renderer renderer, Context activityContext) {
		myRenderer = renderer;
		this.activityContext = activityContext;
	}

	public Renderer getRenderer() {
		return myRenderer;
	}

	/**
	 * Drops the current landscape and preloads the new one. The preload task's finish listeners,
	 * added after this call, find the landscape attached.
	 */
	public void setLandscape(LandscapeInfo info) {
		if (myLandscape != null) {
			myPreloadTask.cancel();
			myLandscape.dispose();
		}
		myLandscape = new Landscape(info);
		myPreloadTask = new TaskGroup();
		myPreloadTask.setName("YoStage preload, " + info.getId());
		myPreloadTask.onFinishSignal.add(onPreloadFinish);
		for (LandPart part : myLandscape.getParts()) {
			part.contributePreloadTask(myPreloadTask, this);
		}
		myPreloadTask.start();
	}

	public Landscape getLandscape() {
		return myLandscape;
	}

	public TaskGroup getPreloadTask() {
		return myPreloadTask;
	}
}
