/*
 * String-keyed map that keeps insertion order through LinkedHashMap and exposes only lookup and
 * its live key set.
 */
package rs.lib;

import java.util.LinkedHashMap;
import java.util.Set;

public class KeyValueMap {
	private final LinkedHashMap<String, Object> myMap = new LinkedHashMap<>();

	public Set<String> keys() {
		return myMap.keySet();
	}

	public Object get(Object key) {
		return myMap.get(key);
	}
}
