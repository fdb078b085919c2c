/*
 * Key-value map with KeyValueMap's ordered lookup and no members of its own.
 */
package rs.lib.data;

import rs.lib.KeyValueMap;

public class Options extends KeyValueMap {
}
