package rs.lib.util;

import java.io.File;
import java.io.IOException;

public class PathUtils {
	/**
	 * The canonical form of the path (links and "." or ".." resolved), its absolute form when the
	 * file system can't tell.
	 */
	public static String canonicalPath(String path) {
		File file = new File(path);
		try {
			return file.getCanonicalPath();
		} catch (IOException e) {
			return file.getAbsolutePath();
		}
	}
}
