/*
 * Holds a JSON object and revalidates synchronously. setJson stores the reference and calls
 * doValidate, which subclasses override.
 */
package rs.lib.json;

import org.json.JSONObject;

public class JsonModel {
	protected JSONObject myJson;

	public void setJson(JSONObject json) {
		myJson = json;
		invalidate();
	}

	public JSONObject getJson() {
		return myJson;
	}

	/**
	 * Runs doValidate() at once.
	 */
	public void invalidate() {
		doValidate();
	}

	protected void doValidate() {
	}
}
