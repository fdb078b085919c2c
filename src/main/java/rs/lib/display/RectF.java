/*
 * Mutable rectangle given by an x, y origin with a width and height, all floats.
 */
package rs.lib.display;

public class RectF {
	public float x;
	public float y;
	public float width;
	public float height;

	public RectF(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
