// Stand-in for the GL renderer's textured display object: keeps its region, draws nothing.
package rs.lib.display;

public class TextureContent extends DisplayObject {
	private final TextureRegion myRegion;

	public TextureContent(TextureRegion region) {
		myRegion = region;
	}
}
