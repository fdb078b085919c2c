/*
 * Mutable float width and height, both zero until set.
 */
package rs.lib.display;

public class Size2 {
	public float width;
	public float height;
}
