/*
 * Tests LandscapeInfo's JSON reading and writing, its change events and its path rules, and
 * YoStage preloading a picture landscape, under Robolectric. landscapeFile() writes a folder
 * holding the info file and a generated JPEG of myPhotoWidth by myPhotoHeight. preload() adds the
 * required id and type and hands the loaded info to a stage whose renderer allows textures up to
 * 100 px, so the test photos are scaled down. Preloading runs asynchronously, so await() polls the
 * stage's preload task while idling the main looper.
 */
package yo.lib.stage.landscape;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import java.io.*;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import rs.lib.display.DisplayObject;
import rs.lib.display.Renderer;
import rs.lib.event.Event;
import yo.lib.YoLibrary;
import yo.lib.stage.YoStage;

@RunWith(RobolectricTestRunner.class)
public class LandscapeTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Size of the generated photo. Tests that want another size set these before calling preload.
	 */
	private int myPhotoWidth = 200, myPhotoHeight = 100;

	/** In the order that writeJson writes; "landscape" lacks its width. */
	private static final String DOC = "'id':'picture.1','rotation':90,'type':'picture','name':'Lake','url':'/old.ywlj',"
		+ "'photo':'photo.jpg','mask':'mask.png','photoSource':'me','description':'d','hasSky':false,"
		+ "'portraitXRange':{'min':0.25,'max':0.75},'allowPublish':true,'landscape':{'pivot':{'x':1},'undisclosedSize':{}},"
		+ "'portrait':{'pivot':{'x':12.5,'y':-0.5},'undisclosedSize':{'width':10,'height':20}}";

	/** A landscape folder: landscape.ywlj holding the fields, and a photo.jpg, 200 x 100 unless a test sets it. */
	private File landscapeFile(String fields) throws IOException {
		File dir = tmp.newFolder();
		try (OutputStream out = new FileOutputStream(new File(dir, LandscapeInfo.PHOTO_FILE_NAME))) {
			Bitmap.createBitmap(myPhotoWidth, myPhotoHeight, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		File file = new File(dir, LandscapeInfo.LANDSCAPE_INFO_FILE_NAME);
		Files.write(file.toPath(), ("{" + fields + "}").getBytes());
		return file;
	}

	private YoStage preload(String fields) throws IOException {
		// A maximum texture size of 100 limits the photo: a 200 px side is scaled by 0.5.
		YoStage stage = new YoStage(new Renderer(100), null);
		stage.setLandscape(LandscapeInfo.loadJson(landscapeFile("'id':'p','type':'picture'," + fields)));
		return stage;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void await(YoStage stage) throws InterruptedException {
		// At most 500 tries of 10 ms, about five seconds. The final assert fails the test if
		// loading hangs.
		for (int i = 0; i < 500 && stage.getPreloadTask().isRunning(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertFalse(stage.getPreloadTask().isRunning());
	}

	@Test
	public void readsAndWritesFileStreamAndString() throws Exception {
		File file = landscapeFile(DOC);
		LandscapeInfo info = LandscapeInfo.loadJson(file);
		// The path is the file the info was loaded from.
		assertEquals(file.toString(), info.getPath());
		// The landscape block has no width, so loading logs an undisclosed-width hit under the
		// Tracker tag.
		assertTrue(ShadowLog.getLogsForTag("Tracker").get(0).msg.contains("undisclosed-width"));
		File copy = tmp.newFile();
		info.saveJson(copy);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		LandscapeInfo.loadJson("file:///new.ywlj", new FileInputStream(copy)).saveJson(out);
		LandscapeInfo back = new LandscapeInfo();
		back.deserialize(out.toString());
		// The round trip changes three things. hasSky is written as wantSky. The landscape block,
		// with only a pivot x and an empty size, is dropped. The portrait pivot is written as
		// whole numbers, 12.5 becoming 13 and -0.5 becoming 0.
		String expected = DOC.replace("/old", "file:///new").replace("hasSky", "wantSky")
			.replace("'landscape':{'pivot':{'x':1},'undisclosedSize':{}},", "").replace("12.5,'y':-0.5", "13,'y':0");
		assertEquals(new JSONObject("{" + expected + "}").toString(), back.serializeToString());
		// horizonLevel appears in the output only once it has been set.
		back.setHorizonLevel(7);
		assertTrue(back.serializeToString().contains("\"horizonLevel\":7"));
		// A portrait with only a pivot x gives no portrait info.
		back.deserialize("{'id':'b','type':'picture','portrait':{'pivot':{'x':1}}}");
		assertNull(back.getPortraitInfo());
	}

	@Test
	public void refusesDocumentsWithoutIdOrTypeAndIgnoresMalformedText() {
		LandscapeInfo info = new LandscapeInfo();
		info.deserialize("{'id':'a','type':'picture','name':'Lake'}");
		// A document without a type, or without an id, is refused with LandscapeFormatException.
		for (String doc : new String[] {"{'type':'plugin','name':'X'}", "{'id':'b','name':'X'}"}) {
			assertThrows(LandscapeInfo.LandscapeFormatException.class, () -> info.deserialize(doc));
		}
		// Malformed text throws nothing. Like the refused documents, it leaves the fields from the
		// first document in place.
		info.deserialize("{'id':");
		assertEquals("id: a\nname: Lake\ntype: picture", info.toString());
	}

	@Test
	public void changesGatherOneDeltaSentOnValidateOrApply() {
		LandscapeInfo info = new LandscapeInfo();
		List<Event> events = new ArrayList<>();
		info.onChange.add(events::add);
		info.setName("a");
		// Edits are gathered rather than sent at once. Nothing arrives until the looper idles, and
		// then one change event arrives whose delta marks horizonLevel.
		info.deserialize("{'id':'a','type':'picture','name':'Lake'}");
		info.setHorizonLevel(5);
		assertEquals(0, events.size());
		idle();
		assertEquals(1, events.size());
		assertEquals("change", events.get(0).type);
		assertTrue(((LandscapeInfoDelta) events.get(0).data).horizonLevel);
		// Setting the name the info already has sends no event.
		info.setName("Lake");
		idle();
		assertEquals(1, events.size());
		info.setName("b");
		// apply sends the pending delta at once, this time without horizonLevel, and leaves
		// nothing for the looper to send later.
		info.apply();
		assertEquals(2, events.size());
		assertFalse(((LandscapeInfoDelta) events.get(1).data).horizonLevel);
		idle();
		assertEquals(2, events.size());
	}

	@Test
	public void rotatesTellsEditableNormalizesAndMakesIds() throws Exception {
		LandscapeInfo info = new LandscapeInfo();
		// Rotation wraps at 360: 270 + 180 gives 90, and 90 - 180 gives 270.
		info.setRotation(270);
		info.rotate(180);
		assertEquals(90, info.getRotation());
		info.rotate(-180);
		assertEquals(270, info.getRotation());
		File catalog = new File(Environment.getExternalStorageDirectory(), YoLibrary.landscapeDirName);
		info.setPath("file://" + new File(catalog, "a.yla"));
		assertTrue(info.isEditable());
		info.setPath(new File(catalog, "sub/a.yla").getPath());
		assertFalse(info.isEditable());
		info.setPath(new File(catalog, "a.ywlj").getPath());
		assertFalse(info.isEditable());
		assertEquals("/a/b.yla", LandscapeInfo.normalizeUrl("file:///a/b.yla"));
		String uid = LandscapeInfo.generateUid();
		// Two ids taken 2 ms apart differ.
		Thread.sleep(2);
		assertNotEquals(uid, LandscapeInfo.generateUid());
	}

	@Test
	public void stagePreloadsAndShowsPictureLandscape() throws Exception {
		// A 200 by 100 photo, turned 90 degrees, with horizon 80.
		YoStage stage = preload("'rotation':90,'horizonLevel':80,'wantSky':false");
		await(stage);
		Landscape landscape = stage.getLandscape();
		PhotoLand part = (PhotoLand) landscape.getParts().get(0);
		// Scaled by 0.5 to fit 100 px, the part is 100 by 50, horizon 80 becomes 40, and the
		// vector scale is 0.5.
		assertEquals(100, part.getWidth(), 0);
		assertEquals(50, part.getHeight(), 0);
		assertEquals(40, part.getSkyHorizonLevel());
		assertEquals(0.5, landscape.getVectorScale(), 0);
		assertFalse(landscape.wantSky());
		DisplayObject content = landscape.getContentContainer().getChildren().get(0);
		// 90 degrees is stored as pi/2 radians.
		assertEquals(Math.PI / 2, content.getRotation(), 1e-6);
		landscape.setShift(3, 4);
		landscape.reflectParallax();
		// 53 is 50, the scaled part's height, plus the shift of 3. y is the shift of 4 alone.
		assertEquals(53, content.getX(), 0);
		assertEquals(4, content.getY(), 0);
		landscape.detach();
		// detach removes the content from the container.
		assertTrue(landscape.getContentContainer().getChildren().isEmpty());
	}

	@Test
	public void portraitPhotoTurnedBy270StaysInView() throws Exception {
		// A 100 by 200 photo turned 270 degrees scales to 50 by 100. It is moved down by 50, its
		// scaled width, and not sideways.
		myPhotoWidth = 100;
		myPhotoHeight = 200;
		YoStage stage = preload("'rotation':270");
		await(stage);
		stage.getLandscape().reflectParallax();
		DisplayObject content = stage.getLandscape().getContentContainer().getChildren().get(0);
		assertEquals(0, content.getX(), 0);
		assertEquals(50, content.getY(), 0);
	}

	@Test
	public void unreadablePhotoLeavesFallbackSizeAndError() throws Exception {
		YoStage stage = preload("'photo':'missing.jpg','wantSky':false");
		await(stage);
		Landscape landscape = stage.getLandscape();
		LandPart part = landscape.getParts().get(0);
		// Without a readable photo, the part keeps fallback sizes of 1024 wide and horizon 768.
		// wantSky ends up true despite the false requested, and the content error is set.
		assertEquals(1024, part.getWidth(), 0);
		assertEquals(768, part.getSkyHorizonLevel());
		assertTrue(landscape.wantSky());
		assertNotNull(landscape.getContentError());
	}

	@Test
	public void rotationNotMultipleOf90Throws() throws Exception {
		YoStage stage = preload("'rotation':45");
		// The bad rotation surfaces as a RuntimeException while await idles the looper.
		assertThrows(RuntimeException.class, () -> await(stage));
	}

	@Test
	public void disposingPartCancelsItsLoad() throws Exception {
		YoStage stage = preload("'rotation':0");
		LandPart part = stage.getLandscape().getParts().get(0);
		// Disposing the part stops the preload at once. After 300 ms and an idle, the part still
		// has no size and no error is reported.
		part.dispose();
		assertFalse(stage.getPreloadTask().isRunning());
		Thread.sleep(300);
		idle();
		assertEquals(0, part.getWidth(), 0);
		assertNull(stage.getLandscape().getContentError());
	}
}
