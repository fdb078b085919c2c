/*
 * Holds a landscape's metadata (id, type, name, photo and mask paths, horizon level, rotation,
 * orientation pivots and sizes) and converts it to and from JSON through writeJson and readJson,
 * which the file, stream and string helpers wrap. Setters for id, type, name, class, width, height
 * and horizon level record pending changes in a shared LandscapeInfoDelta through requestDelta and
 * ask the ValidateAction to run. When the validate runnable runs, it takes that delta, clears it
 * and dispatches a "change" event on onChange. Most accessors lock the instance, and the runnable
 * takes the same lock, so the delta is created and consumed under one monitor.
 */
package yo.lib.stage.landscape;

import android.os.Environment;

import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.AppLog;
import rs.lib.FloatRange;
import rs.lib.AppHost;
import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.data.JsonUtils;
import rs.lib.data.Options;
import rs.lib.display.Size2;
import rs.lib.display.Vec2;
import rs.lib.util.PathUtils;
import rs.lib.util.UidUtils;
import rs.lib.util.StringUtil;
import rs.lib.action.ValidateAction;

/**
 *  Landscape delivery stuff.
 */
public class LandscapeInfo {
	static public final String TYPE_PLUGIN = "plugin";
	static public final String TYPE_PICTURE = "picture";
	static public final String FILE_EXTENTION = "yla";
	static public final String JSON_FILE_EXTENTION = "ywlj";
	public static final String MIME_TYPE = "application/yowindow";
	
	/**
	 * Built from the JSON extension, so the value is "landscape.ywlj".
	 */
	static public final String LANDSCAPE_INFO_FILE_NAME = "landscape." + JSON_FILE_EXTENTION;
	static public final String PHOTO_FILE_NAME = "photo.jpg";
	static public final String MASK_FILE_NAME = "mask.png";
	static public final String THUMBNAIL_FILE_SUFFIX = ".thumb_new";
	
	static public final String NATIVE_ID_PREFIX = "com.yowindow.";
	static public final String PICTURE_ID_PREFIX = "picture.";
	

	public static final String KEY_UNDISCLOSED_SIZE = "undisclosedSize";
	public static final String KEY_WIDTH = "width";
	public static final String KEY_HEIGHT = "height";
	
	// class for json parsing
	public static class LandscapeFormatException extends RuntimeException {
		public LandscapeFormatException(String msg) {
			super(msg);
		}
	}

	/**
	 * Serializes through writeJson, so any RuntimeException it throws for a missing undisclosed
	 * width stops the save before the file is written.
	 */
	public void saveJson(File file) throws IOException {
		JSONObject json = new JSONObject();
		writeJson(json);
		JsonUtils.saveToFile(file, json);
	}
	
	public void saveJson(OutputStream out) {
		JSONObject json = new JSONObject();
		writeJson(json);
		JsonUtils.saveToStream(out, json);
	}

	/**
	 * readJson throws LandscapeFormatException when id or type is missing; myPath is assigned
	 * after it, so the given url replaces any "url" stored in the JSON.
	 */
	public static LandscapeInfo loadJson(String url, InputStream is) throws IOException, JSONException {
		JSONObject json = JsonUtils.readFromStream(is);
		LandscapeInfo result = new LandscapeInfo();
		result.readJson(json);
		result.myPath = url;
		return result;
	}
	

	/**
	 * As with the stream overload, the file's path replaces any "url" value read from the JSON.
	 */
	public static LandscapeInfo loadJson(File file) {
		JSONObject json = JsonUtils.readFromFile(file);
		LandscapeInfo result = new LandscapeInfo();
		result.readJson(json);
		result.myPath = file.toString();
		return result;
	}
	
	public String serializeToString() {
		JSONObject json = new JSONObject();
		writeJson(json);
		return JsonUtils.toJsonString(json);
	}
	
	/**
	 * Text that is not valid JSON is logged and leaves every field unchanged; valid JSON without
	 * an id or type still throws from readJson.
	 */
	public void deserialize(String s) {
		JSONObject json = null;
		try {
			json = new JSONObject(s);
		}
		catch (JSONException e) {
			AppLog.logException(e);
			return;
		}
		readJson(json);
	}
	
	private String myId = null;
	private String myType = null;
	private String myName = null;
	private Class<Landscape> myClass;

	private String myPath = null;

    private String myPhotoPath = null;
    private String myMaskPath = null;

	
	/**
	 * -1 means "not set": isHorizonLevelSet tests for it and writeJson omits the key in that case.
	 */
	private int myHorizonLevel = -1;

	/**
	 * Read by readJson but never written by writeJson.
	 */
	private int myHudConflictLevel = -1;
	
	/**
	 * -1 when unknown; width and height are read by readJson but not written by writeJson.
	 */
	private int myWidth = -1;
	private int myHeight = -1;

	/**
	 * Null when the JSON has no skyLevelRange object or either bound reads as NaN.
	 */
	private FloatRange mySkyLevelRange;

	private FloatRange myPortraitXRange;

	private boolean myWantSky = true;
	private Options myOptions = new Options();
	/**
	 * Changes accumulated since the last validate run; null when nothing is pending.
	 */
	private LandscapeInfoDelta myDelta = null;
	private String myDescription;
    private String myPhotoSource;
    private int myRotation;

    public Signal onChange = new Signal();
	
	private ValidateAction myValidateAction;
	private OrientationInfo myPortraitInfo;
	private OrientationInfo myLandscapeInfo;
    private boolean myAllowPublish;
	
	/**
	 * The delta is detached and cleared before dispatch, so a listener that calls a setter starts
	 * a new delta (the lock is reentrant) instead of changing the one being delivered.
	 */
	private Runnable validate = new Runnable() {
		public void run() {
			synchronized (LandscapeInfo.this) {
				if(myDelta == null) return;
				LandscapeInfoDelta delta = myDelta;
				myDelta = null;
				Event e = new Event("change", delta);
				onChange.dispatch(e);
			}
		}
	};
	
	public LandscapeInfo() {
		myValidateAction = new ValidateAction(validate, "Landscape.validate()");
	}
	
	
	public String getDescription() {
		return myDescription;
	}

    public String getPhotoSource() {
        return myPhotoSource;
    }

    /**
     * The portraitXRange object and horizonLevel are written only when set; orientation data goes
     * last and throws if an undisclosed width is NaN.
     */
    public synchronized void writeJson(JSONObject json) {
		JsonUtils.putString(json, "id", myId);
		JsonUtils.putInt(json, "rotation", myRotation);
		JsonUtils.putString(json, "type", myType);
		JsonUtils.putString(json, "name", myName);
		JsonUtils.putString(json, "url", myPath);
		JsonUtils.putString(json, "photo", myPhotoPath);
		JsonUtils.putString(json, "mask", myMaskPath);
        JsonUtils.putString(json, "photoSource", myPhotoSource);
		JsonUtils.putString(json, "description", myDescription);
		JsonUtils.putBoolean(json, "wantSky", myWantSky);
		if(myPortraitXRange != null) {
			JSONObject portraitRangeJson = JsonUtils.putObject(json, "portraitXRange");
			JsonUtils.putDouble(portraitRangeJson, "min", myPortraitXRange.getMin());
			JsonUtils.putDouble(portraitRangeJson, "max", myPortraitXRange.getMax());
		}
		if (myHorizonLevel != -1) JsonUtils.putInt(json, "horizonLevel", myHorizonLevel);
		
        JsonUtils.putBoolean(json, "allowPublish", myAllowPublish);
		writePortraitAndLandscapeJson(json);
	}

	/**
	 * A null argument returns with nothing changed; missing id or type throws before any field is
	 * assigned, so a rejected document also leaves the object untouched. The class and options are
	 * not touched, and the method ends by requesting a delta so loading produces a change event.
	 */
	public synchronized void readJson(JSONObject json) {
		if (json == null) return;
		String id = JsonUtils.getString(json, "id");
		if (id == null)
			throw new LandscapeFormatException("no_id");

		String type = JsonUtils.getString(json, "type");
		if (type == null)
			throw new LandscapeFormatException("no_type");
		
		String name = JsonUtils.getString(json, "name");
		String description = JsonUtils.getString(json, "description");
		// Missing description and photoSource become empty strings rather than null.
		myDescription = (description != null) ? description : "";
        String photoSource = JsonUtils.getString(json, "photoSource");
        myPhotoSource = (photoSource != null) ? photoSource : "";
		myName = name;
		myId = id;
		myType = type;
		myWantSky = true;
		// The "wantSky" key takes priority; only when it is absent is "hasSky" read, and both
		// default to true.
		if(json.has("wantSky")) 
		{
			myWantSky = JsonUtils.getBoolean(json, "wantSky", true);
		}
		else
		{
			myWantSky = JsonUtils.getBoolean(json, "hasSky", true);
		}
		
		myPath = JsonUtils.getString(json, "url");
        myRotation = JsonUtils.getInt(json, "rotation", 0);
        myPhotoPath = JsonUtils.getString(json, "photo");
		myMaskPath = JsonUtils.getString(json, "mask");
		
		
		myHorizonLevel = JsonUtils.getInt(json, "horizonLevel", -1);
		myHudConflictLevel = JsonUtils.getInt(json, "hudConflictLevel", -1);

		myWidth = JsonUtils.getInt(json, "width", -1);
		myHeight = JsonUtils.getInt(json, "height", -1);
		
		mySkyLevelRange = parseRange(JsonUtils.getObject(json, "skyLevelRange"));
		myPortraitXRange = parseRange(JsonUtils.getObject(json, "portraitXRange"));

		myAllowPublish = JsonUtils.getBoolean(json, "allowPublish", false);
		parseLandscapeAndPortrait(json);

		requestDelta();
	}
	
	
	/**
	 * Returns a range only when both "min" and "max" read as numbers, e.g. {min:0.2,max:0.8}; a
	 * NaN in either yields null.
	 */
	private synchronized FloatRange parseRange(JSONObject json) {
		FloatRange range = null;
		if(json != null) {
			float min = JsonUtils.getFloat(json, "min");
			float max = JsonUtils.getFloat(json, "max");
			if(!(Float.isNaN(min) || Float.isNaN(max))) {
				range = new FloatRange(min, max);
			}
		}
		return range;
	}

	/**
	 * Hands the pending change to the ValidateAction through perform; the delta itself is consumed
	 * in the validate runnable.
	 */
	public synchronized void apply() {
		myValidateAction.perform();
	}
	
	public synchronized String getId() {
		return myId;
	}

	public synchronized void setId(String value) {
		// An equal value requests no delta, so no change event is dispatched.
		if(StringUtil.isEqual(myId, value)) return;
		myId = value;
		requestDelta();
	}
	
	/**
	 * Path for picture landscapes, id otherwise.
	 */
	public synchronized String getLandscapeString() {
		if(TYPE_PICTURE.equals(myType)) return myPath;
		return myId;
	}

	public synchronized String getType() {
		return myType;
	}

	public synchronized void setType(String value) {
		if(StringUtil.isEqual(myType, value)) return;
		myType = value;
		requestDelta();
	}

	public synchronized String getName() {
		return myName;
	}

	public synchronized void setName(String value) {
		if(StringUtil.isEqual(myName, value)) return;
		myName = value;
		requestDelta();
	}

	public synchronized Class<Landscape> getLandscapeClass() {
		return myClass;
	}

	public synchronized void setLandscapeClass(Class<Landscape> value) {
		// Unlike the other setters, this one requests a delta even when the class is unchanged.
		myClass = value;
		requestDelta();
	}

	public synchronized void setWantSky(boolean value) {
		// Requests no delta, so listeners on onChange are not told; the same holds for the range,
		// path, description and photo-source setters.
		myWantSky = value;
	}

	public synchronized boolean wantSky() {
		return myWantSky;
	}

	public synchronized int getWidth() {
		return myWidth;
	}
	
	public synchronized void setWidth(int value) {
		if(myWidth == value) return;
		myWidth = value;
		requestDelta();
	}

	public synchronized int getHeight() {
		return myHeight;
	}
	
	public synchronized void setHeight(int value) {
		if(myHeight == value) return;
		myHeight = value;
		requestDelta();
	}

	public synchronized FloatRange getSkyLevelRange() {
		return mySkyLevelRange;
	}

	public synchronized void setPortraitXRange(FloatRange range) {
		myPortraitXRange = range;
	}

	public synchronized FloatRange getPortraitXRange() {
		return myPortraitXRange;
	}

	public synchronized Options getOptions() {
		return myOptions;
	}
	
	public synchronized void setPhotoPath(String path) {
		myPhotoPath = path;
	}
	
	public synchronized void setMaskPath(String path) {
		myMaskPath = path;
	}
	
	public synchronized void setPath(String path) {
		myPath = path;
	}

	public synchronized String getPath() {
		return myPath;
	}

	
	public synchronized void setHorizonLevel(int value) {
		myHorizonLevel = value;
		// Always requests a delta, even for an equal value, and flags horizonLevel so listeners
		// can tell which field changed.
		LandscapeInfoDelta delta = requestDelta();
		delta.horizonLevel = true;
	}

	public synchronized int getHorizonLevel() {
		return myHorizonLevel;
	}


	public synchronized int getHudConflictLevel() {
		return myHudConflictLevel;
	}

	/**
	 * Marks the level unset (-1) without locking or requesting a delta, so no change event
	 * follows.
	 */
	public void resetHorizonLevel() {
		myHorizonLevel = -1;
	}
	
	public synchronized boolean isHorizonLevelSet() {
		return myHorizonLevel != -1;
	}
	
	/**
	 * Clears the landscape and portrait orientation info.
	 */
	public synchronized void resetDisplayModeParams() {
		myLandscapeInfo = null;
		myPortraitInfo = null;
	}
	
	public synchronized void setDescription(String value) {
		myDescription = value;
	}

    public synchronized void setPhotoSource(String value) {
        myPhotoSource = value;
    }

	/**
	 * Repeated calls before validation return the same delta, so flags set by several setters
	 * arrive together in one event.
	 */
	public synchronized LandscapeInfoDelta requestDelta() {
		if(myDelta == null) myDelta = new LandscapeInfoDelta();
		myValidateAction.request();
		return myDelta;
	}
	
	private void writeDisplayModeParamsJson(OrientationInfo dmp, JSONObject json, String key) {
		JSONObject dmpJson = JsonUtils.putObject(json, key);
		JSONObject pivotJson = JsonUtils.putObject(dmpJson, "pivot");
		// Pivot coordinates are rounded to integers, e.g. 12.6 is stored as 13.
		JsonUtils.putInt(pivotJson, "x", Math.round(dmp.getPivot().x));
		JsonUtils.putInt(pivotJson, "y", Math.round(dmp.getPivot().y));
		
		// The pivot object has already been added to json when this throws.
		if(Float.isNaN(dmp.getUndisclosedSize().width)) throw new RuntimeException("width missing");
		
		JSONObject undisclosedSize = JsonUtils.putObject(dmpJson,KEY_UNDISCLOSED_SIZE);
		JsonUtils.putDouble(undisclosedSize, KEY_WIDTH , dmp.getUndisclosedSize().width);
		JsonUtils.putDouble(undisclosedSize, KEY_HEIGHT, dmp.getUndisclosedSize().height);
	}
	
	private void writePortraitAndLandscapeJson(JSONObject json) {
		OrientationInfo orientationInfo = getLandscapeInfo();
		if(orientationInfo != null) {
			writeDisplayModeParamsJson(orientationInfo, json, "landscape");
		}
		orientationInfo = getPortraitInfo();
		if(orientationInfo != null) {
			writeDisplayModeParamsJson(orientationInfo, json, "portrait");
		}
	}
	
	/**
	 * Returns null when the key is absent. It also returns null when undisclosedSize or its width is
	 * missing; in that case it logs a warning and sends a debug analytics event first.
	 */
	private OrientationInfo parseOrientationInfo(JSONObject json, String key) {
		JSONObject dmpJson = JsonUtils.getObject(json, key);
		if(dmpJson == null) return null;
		JSONObject pivotJson = JsonUtils.getObject(dmpJson, "pivot");
		OrientationInfo result = new OrientationInfo();
		result.setPivot(new Vec2(JsonUtils.getFloat(pivotJson, "x"),
			JsonUtils.getFloat(pivotJson, "y")));

		JSONObject undisclosedSize = JsonUtils.getObject(dmpJson,KEY_UNDISCLOSED_SIZE);
		Size2 size = new Size2();
		if(undisclosedSize == null || !undisclosedSize.has(KEY_WIDTH)) {
			AppLog.warning("width missing");
			AppHost.geti().tracker.send(new HitBuilders.EventBuilder().setCategory("debug"). setAction("LandscapeInfo, read undisclosed-width").setLabel("pivot." + "x=" + result.getPivot().x).build());
			return null;
		}
		
		size.width  = JsonUtils.getFloat(undisclosedSize,KEY_WIDTH );
		size.height = JsonUtils.getFloat(undisclosedSize,KEY_HEIGHT);
		result.setUndisclosedSize(size);
		
		return result;
	}
	
	/**
	 * Both fields are replaced, with null for an orientation that is absent or has no undisclosed
	 * width.
	 */
	private void parseLandscapeAndPortrait(JSONObject json) {
		myPortraitInfo = parseOrientationInfo(json, "portrait");
		myLandscapeInfo = parseOrientationInfo(json, "landscape");
	}
	
	public synchronized OrientationInfo getPortraitInfo() {
		return myPortraitInfo;
	}
	
	public synchronized OrientationInfo getLandscapeInfo() {
		return myLandscapeInfo;
	}
	
	public synchronized void setPortraitInfo(OrientationInfo value) {
		myPortraitInfo = value;
	}
	
	public synchronized void setLandscapeInfo(OrientationInfo value) {
		myLandscapeInfo = value;
	}

	/**
	 * Pivot and undisclosed size for one screen orientation; copy relies on Object.clone, which is
	 * shallow, so a copy shares the same Vec2 and Size2 instances.
	 */
	public static class OrientationInfo implements Cloneable {
		private Vec2 myPivot;
		@Override
		protected Object clone() throws CloneNotSupportedException {
			return super.clone();
		}
		
		public OrientationInfo copy() {
			OrientationInfo result = null;
			try {
				result = (OrientationInfo) clone();
			} catch (CloneNotSupportedException e) {
			}
			return result;
		}

		public Vec2 getPivot() {
			return myPivot;
		}

		public void setPivot(Vec2 value) {
			myPivot = value;
		}
		
		@Override
		public String toString() {
			// Locale.US keeps the decimal separator a dot whatever the device locale.
			return String.format(Locale.US, "pivotX=%f, pivotY=%f", myPivot.x, myPivot.y);
		}

		public Size2 getUndisclosedSize() {
			return myUndisclosedSize;
		}

		public void setUndisclosedSize(Size2 value) {
			myUndisclosedSize = value;
		}
		
		private Size2 myUndisclosedSize;

		@Override
		public boolean equals(Object o) {
			if(!(o instanceof OrientationInfo)) return false;
			OrientationInfo oi = (OrientationInfo) o;
			if(this == o) return true;
			// Fields are compared with ==, so two NaN coordinates never compare equal.
			return 
				myPivot.x == oi.myPivot.x && myPivot.y == oi.myPivot.y	&&
				myUndisclosedSize.height == oi.myUndisclosedSize.height && myUndisclosedSize.width == oi.myUndisclosedSize.width; 
		}
		
		
	}

	/**
	 * Derived from the current time in milliseconds.
	 */
	public static String generateUid() {
		return UidUtils.fromMillis((new Date()).getTime());
	}
	
	/**
	 * Whether this landscape can be saved in the main catalog.
	 */
	public boolean isEditable() {
		if(myPath == null) return false;
		if(!myPath.endsWith(FILE_EXTENTION)) return false;
		String filePath = PathUtils.canonicalPath(myPath.indexOf("file://") == 0 ? myPath.substring("file://".length()) : myPath);
		return StringUtil.isEqual(new File(filePath).getParent(), Environment.getExternalStorageDirectory() + File.separator + yo.lib.YoLibrary.landscapeDirName);
	}
	
	public static String normalizeUrl(String url) {
		if(url == null) return null;
		if(url.indexOf("file://") == 0) return url.substring("file://".length());
		return url;
	}

	@Override
	public synchronized String toString() {
		return "id: " + myId + "\n" +
		"name: " + myName + "\n" +
		"type: " + myType;
	}
	
	public boolean isAllowPublish() {
		return myAllowPublish;
	}
	
	public void setAllowPublish(boolean value) {
		myAllowPublish = value;
	}

    public int getRotation() {
        return myRotation;
    }

    public void setRotation(int value) {
        myRotation = value;
    }

    public void rotate(int deltaRotation) {
        // Wraps once, e.g. 270 + 90 gives 0 and 0 - 90 gives 270; the result stays in [0, 360)
        // only when the start is in that range and the step is smaller than 360 in magnitude.
        myRotation += deltaRotation;
        if (myRotation >= 360) {
             myRotation -= 360;
        } else if (myRotation < 0) {
            myRotation += 360;
        }
    }
}
