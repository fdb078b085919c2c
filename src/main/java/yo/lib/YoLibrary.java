package yo.lib;

public class YoLibrary {
	/**
	 * The landscape catalog folder, under external storage.
	 */
	public static final String landscapeDirName = "landscapes";
}
