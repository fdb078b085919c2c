package yo.lib.stage.landscape;

import java.util.ArrayList;
import java.util.List;

import rs.lib.AppException;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Vec2;

/**
 * The landscape that a LandscapeInfo describes, made of parts: a picture landscape has one PhotoLand.
 */
public class Landscape {
	public static final String PHOTO_PART_ID = "photo";

	public final LandscapeInfo info;
	private final ArrayList<LandPart> myParts = new ArrayList<>();
	private final DisplayObjectContainer myContentContainer = new DisplayObjectContainer();
	private final Vec2 myShift = new Vec2();
	private AppException myContentError;
	private boolean myWantSky = true;
	private float myVectorScale = 1;
	private boolean myIsAttached = false;

	public Landscape(LandscapeInfo info) {
		this.info = info;
		if (LandscapeInfo.TYPE_PICTURE.equals(info.getType())) {
			addPart(new PhotoLand(PHOTO_PART_ID));
		}
	}

	public void addPart(LandPart part) {
		part.setLandscape(this);
		myParts.add(part);
	}

	public List<LandPart> getParts() {
		return new ArrayList<>(myParts);
	}

	public DisplayObjectContainer getContentContainer() {
		return myContentContainer;
	}

	/**
	 * Attaches the parts and puts their content in place.
	 */
	public void attach() {
		if (myIsAttached) {
			return;
		}
		myIsAttached = true;
		for (LandPart part : myParts) {
			part.attach();
		}
		reflectParallax();
	}

	public void detach() {
		if (!myIsAttached) {
			return;
		}
		myIsAttached = false;
		for (LandPart part : myParts) {
			part.detach();
		}
	}

	public void dispose() {
		detach();
		for (LandPart part : myParts) {
			part.dispose();
		}
	}

	public void reflectParallax() {
		for (LandPart part : myParts) {
			part.reflectParallax();
		}
	}

	public void setShift(float x, float y) {
		myShift.x = x;
		myShift.y = y;
	}

	/**
	 * The shift of what lies at the distance; NaN stands for the landscape itself. Distances are not
	 * modelled yet, so every distance gets the landscape's own shift.
	 */
	public Vec2 projectShiftAtDistance(float distance) {
		return new Vec2(myShift.x, myShift.y);
	}

	public void setContentError(AppException error) {
		myContentError = error;
	}

	public AppException getContentError() {
		return myContentError;
	}

	public void setWantSky(boolean value) {
		myWantSky = value;
	}

	public boolean wantSky() {
		return myWantSky;
	}

	public void setVectorScale(float value) {
		myVectorScale = value;
	}

	public float getVectorScale() {
		return myVectorScale;
	}
}
