/*
 * Key-value map with KeyValueMap's ordered lookup and no members of its own.
 */
package rs.lib;

public class ServerParams extends KeyValueMap {
}
