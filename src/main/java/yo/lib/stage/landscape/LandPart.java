/*
 * The base class for landscape parts. Each public call (preload, attach, detach, dispose,
 * parallax) forwards to an empty protected hook that subclasses override. Landscape.addPart sets
 * the owner through package-private setLandscape, so getContentContainer works only after the part
 * has been added. Size and sky horizon level are plain stored values.
 */
package yo.lib.stage.landscape;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.task.TaskGroup;

import yo.lib.stage.YoStage;

/**
 * One part of a landscape. The public calls run the protected do... hooks that parts override.
 */
public class LandPart {
	protected Landscape myLandscape;
	private final String myId;
	private float myWidth = 0;
	private float myHeight = 0;
	/**
	 * Stays -1 until setSkyHorizonLevel is called.
	 */
	private int mySkyHorizonLevel = -1;

	public LandPart(String partId) {
		myId = partId;
	}

	public Landscape getLandscape() {
		return myLandscape;
	}

	void setLandscape(Landscape landscape) {
		myLandscape = landscape;
	}

	public DisplayObjectContainer getContentContainer() {
		return myLandscape.getContentContainer();
	}

	public void setSize(float width, float height) {
		myWidth = width;
		myHeight = height;
	}

	public float getWidth() {
		return myWidth;
	}

	public float getHeight() {
		return myHeight;
	}

	public void setSkyHorizonLevel(int value) {
		mySkyHorizonLevel = value;
	}

	public int getSkyHorizonLevel() {
		return mySkyHorizonLevel;
	}

	/**
	 * YoStage.setLandscape calls this for each part before it starts the preload group.
	 */
	public void contributePreloadTask(TaskGroup loadTask, YoStage stage) {
		doContributePreloadTask(loadTask, stage);
	}

	public void attach() {
		doAttach();
	}

	public void detach() {
		doDetach();
	}

	public void dispose() {
		doDispose();
	}

	public void reflectParallax() {
		doReflectParallax();
	}

	protected void doContributePreloadTask(TaskGroup loadTask, YoStage stage) {
	}

	protected void doAttach() {
	}

	protected void doDetach() {
	}

	protected void doDispose() {
	}

	protected void doReflectParallax() {
	}

	protected void doLayout() {
	}
}
