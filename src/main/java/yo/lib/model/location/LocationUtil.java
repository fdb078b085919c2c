package yo.lib.model.location;

public class LocationUtil {
	private static final String GEONAMES_PREFIX = "gn:";

	/**
	 * The id without its "gn:" prefix, so that "gn:2643743" and "2643743" name one location.
	 */
	public static String normalizeId(String id) {
		if (id != null && id.startsWith(GEONAMES_PREFIX)) {
			return id.substring(GEONAMES_PREFIX.length());
		}
		return id;
	}
}
