/*
 * Flags which kinds of change a LocationInfo has pending until its apply().
 */
package yo.lib.model.location;

public class LocationInfoDelta {
	public boolean server = false;
	public boolean provider = false;
}
