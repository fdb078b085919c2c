// Stand-in for Google Analytics' HitBuilders (not served by Maven Central): builds a hit's fields.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
	public static class EventBuilder {
		private final Map<String, String> myFields = new HashMap<>();

		public EventBuilder setCategory(String category) {
			myFields.put("category", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			myFields.put("action", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			myFields.put("label", label);
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<>(myFields);
		}
	}
}
