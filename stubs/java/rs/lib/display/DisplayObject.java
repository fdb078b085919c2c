// Stand-in for the GL renderer's display object: keeps its place and rotation (radians), draws
// nothing.
package rs.lib.display;

public class DisplayObject {
	private float myX = 0;
	private float myY = 0;
	private float myRotation = 0;

	public void setX(float value) {
		myX = value;
	}

	public float getX() {
		return myX;
	}

	public void setY(float value) {
		myY = value;
	}

	public float getY() {
		return myY;
	}

	public void setRotation(float value) {
		myRotation = value;
	}

	public float getRotation() {
		return myRotation;
	}
}
