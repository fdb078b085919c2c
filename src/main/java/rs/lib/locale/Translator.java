package rs.lib.locale;

/**
 * The English text is the key; this build carries English only.
 */
public class Translator {
	public static String translate(String key) {
		return key;
	}
}
