// Stand-in for the GL renderer's container: keeps its children in order, draws nothing.
package rs.lib.display;

import java.util.ArrayList;
import java.util.List;

public class DisplayObjectContainer extends DisplayObject {
	private final ArrayList<DisplayObject> myChildren = new ArrayList<>();

	public void addChild(DisplayObject child) {
		myChildren.add(child);
	}

	public void removeChild(DisplayObject child) {
		myChildren.remove(child);
	}

	public List<DisplayObject> getChildren() {
		return new ArrayList<>(myChildren);
	}
}
