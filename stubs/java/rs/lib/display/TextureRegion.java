// Stand-in for the GL renderer's texture region: a rectangle of a texture, kept as values.
package rs.lib.display;

public class TextureRegion {
	private final BaseTexture myTexture;
	private final RectF myRect;

	public TextureRegion(BaseTexture texture, RectF rect) {
		myTexture = texture;
		myRect = rect;
	}
}
