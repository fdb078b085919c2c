/*
 * Shows a landscape made of one photo texture. doContributePreloadTask creates a texture and its
 * load task from the landscape info and adds the task to the stage's preload group; when the task
 * finishes, onTextureLoadFinish wraps the texture in display content, applies the info's rotation
 * and sets the part's size and scaled sky horizon. doAttach and doDetach add and remove that
 * content, and doReflectParallax places it at the landscape's parallax shift plus a rotation
 * offset.
 */
package yo.lib.stage.landscape;

import rs.lib.AppLog;
import rs.lib.display.BaseTexture;
import rs.lib.display.DisplayObject;
import rs.lib.display.RectF;
import rs.lib.display.TextureContent;
import rs.lib.display.TextureRegion;
import rs.lib.display.Vec2;
import rs.lib.task.Task;
import rs.lib.task.TaskEvents;
import rs.lib.task.TaskGroup;

import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.photo.PhotoLandscapeTextureLoadTask;

public class PhotoLand extends LandPart {
	private BaseTexture myBaseTexture;
	private PhotoLandscapeTextureLoadTask myTextureLoadTask;
	private DisplayObject myContent;
    /**
     * Offset that brings the rotated image back to start at the origin; set once the texture
     * loads.
     */
    private Vec2 myRotationShift = new Vec2();
	
	public PhotoLand(String partId) {
		super(partId);
	}

	@Override
	protected void doContributePreloadTask(TaskGroup loadTask, YoStage stage) {
		myBaseTexture = stage.getRenderer().createBaseTexture();

        LandscapeInfo info = getLandscape().info;

        myBaseTexture.loader = new PhotoLandscapeTextureLoadTask.Builder(myBaseTexture, info);
		
		myTextureLoadTask = (PhotoLandscapeTextureLoadTask)myBaseTexture.loader.create();
		myTextureLoadTask.activityContext = stage.activityContext;
		// The callback is set before the task joins the group, so the finish is always handled
		// here.
		myTextureLoadTask.onFinishCallback = onTextureLoadFinish;
		loadTask.add(myTextureLoadTask);
	}
	
	private TaskEvents.OnFinishListener onTextureLoadFinish = new TaskEvents.OnFinishListener() {
		
		@Override
		public void onFinish(Task task) {
			// A cancelled task only gets disposed; size, sky and content stay as they were.
			if(myTextureLoadTask.isCancelled()) {
				myTextureLoadTask.dispose();
				return;
			}
			myLandscape.setContentError(myTextureLoadTask.getError());
			// On failure a 1024x768 placeholder size is used with the horizon at the bottom edge
			// and sky on; myContent stays null, so attach and parallax skip it.
			if(!myTextureLoadTask.isSuccess()) {
				setSize(1024, 768);
				setSkyHorizonLevel((int)getHeight());
				getLandscape().setWantSky(true);
				AppLog.warning("PictureSeasonLoadTask was not successfull, cancelled="+myTextureLoadTask.isCancelled()+"\nerror=" + myTextureLoadTask.getError() + "\nlandscapeInfo...\n" + getLandscape().info);
				myTextureLoadTask.dispose();
				myTextureLoadTask = null;
				return;
			}
			
			TextureRegion region = new TextureRegion(myBaseTexture, new RectF(0,0,myBaseTexture.getWidth(), myBaseTexture.getHeight()));
			myContent = new TextureContent(region);

			LandscapeInfo info = getLandscape().info;

            int rotation = info.getRotation();
            // Only 0, 90, 180 and 270 pass: other multiples of 90, such as 360 or -90, reach the
            // default branch and also throw.
            if (rotation % 90 != 0) {
                throw new RuntimeException("Rotation must be a multiple of 90, rotation=" + rotation);
            }
            // Rotating about the origin moves the image out of the positive area; the shift moves
            // it back, e.g. at 90 degrees a 1024x768 texture is shifted 768 along x.
            switch (rotation) {
                case 0:
                    myRotationShift.x = 0;
                    myRotationShift.y = 0;
                    break;
                case 90:
                    myRotationShift.x = myBaseTexture.getHeight();
                    myRotationShift.y = 0;
                    break;
                case 180:
                    myRotationShift.x = myBaseTexture.getWidth();
                    myRotationShift.y = myBaseTexture.getHeight();
                    break;
                case 270:
                    myRotationShift.x = 0;
                    myRotationShift.y = myBaseTexture.getWidth();
                    break;
                default:
                    throw new RuntimeException("Unexpected rotation value=" + rotation);
            }
            // Degrees to radians, e.g. 90 becomes about 1.5708.
            float rotationRadians = (float)((rotation * Math.PI) / 180);
            myContent.setRotation(rotationRadians);

			float vectorScale = myTextureLoadTask.scale;
			setSize(myBaseTexture.getWidth(), myBaseTexture.getHeight());
			// The stored horizon level is in source-photo pixels and is scaled like the texture,
			// e.g. 600 at scale 0.5 gives 300.
			setSkyHorizonLevel((int)(info.getHorizonLevel() * vectorScale));
			getLandscape().setVectorScale(vectorScale);
			getLandscape().setWantSky(info.wantSky());
			
			myTextureLoadTask.dispose();
			myTextureLoadTask = null;
		}
	};
	
	@Override
	protected void doDispose() {
		if(myBaseTexture != null) {
			myBaseTexture.dispose();
			myBaseTexture = null;
		}
		if(myTextureLoadTask != null) {
			myTextureLoadTask.cancel();
			myTextureLoadTask = null;
		}
	}
	
	@Override
	protected void doAttach() {
		super.doAttach();
		if(myContent != null) {
			getContentContainer().addChild(myContent);
		}
	}
	
	@Override
	protected void doDetach() {
		if(myContent != null) {
			getContentContainer().removeChild(myContent);
		}
		super.doDetach();
	}
	
	@Override
	protected void doReflectParallax() {
		if(myContent != null) {
			Vec2 shift = myLandscape.projectShiftAtDistance(Float.NaN);
			// The rotation offset is added after the parallax shift, so a rotated photo moves
			// exactly as an unrotated one.
			myContent.setX(shift.x + myRotationShift.x);
			myContent.setY(shift.y + myRotationShift.y);
		}
	}
	
	@Override
	protected void doLayout() {
	}

}
