package rs.lib.ui;

/**
 * A row of a properties screen: its key, the value chosen, and the title and summary it shows.
 */
public class PropertyItem {
	public String key;
	public String value;
	public String title;
	public String summary;

	public PropertyItem(String key, String title) {
		this.key = key;
		this.title = title;
	}
}
