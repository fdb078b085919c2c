// Stand-in for the app's GL renderer (not rebuilt): makes textures and tells the largest texture
// size; draws nothing.
package rs.lib.display;

public class Renderer {
	private final int myMaxTextureSize;

	public Renderer(int maxTextureSize) {
		myMaxTextureSize = maxTextureSize;
	}

	public BaseTexture createBaseTexture() {
		return new BaseTexture(this);
	}

	public int getMaxTextureSize() {
		return myMaxTextureSize;
	}
}
