// Stand-in for the GL renderer's base texture: keeps its loader and size, holds no pixels.
package rs.lib.display;

import rs.lib.task.BaseTask;

public class BaseTexture {
	public interface Loader {
		BaseTask create();
	}

	public Loader loader;
	private final Renderer myRenderer;
	private int myWidth = 0;
	private int myHeight = 0;

	public BaseTexture(Renderer renderer) {
		myRenderer = renderer;
	}

	public Renderer getRenderer() {
		return myRenderer;
	}

	public void setSize(int width, int height) {
		myWidth = width;
		myHeight = height;
	}

	public int getWidth() {
		return myWidth;
	}

	public int getHeight() {
		return myHeight;
	}

	/**
	 * Holds no pixels, so there is nothing to free.
	 */
	public void dispose() {
	}
}
