/*
 * Immutable pair of float bounds, stored as given in the constructor.
 */
package rs.lib;

public class FloatRange {
	private final float myMin;
	private final float myMax;

	public FloatRange(float min, float max) {
		myMin = min;
		myMax = max;
	}

	public float getMin() {
		return myMin;
	}

	public float getMax() {
		return myMax;
	}
}
