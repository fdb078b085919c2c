package rs.lib.event;

public class Event {
	public String type;
	public Object data;
	private boolean myIsDefaultPrevented = false;

	public Event() {
	}

	public Event(String type, Object data) {
		this.type = type;
		this.data = data;
	}

	/**
	 * Tells the dispatcher that a listener handled the event, so its default action is skipped.
	 */
	public void preventDefault() {
		myIsDefaultPrevented = true;
	}

	public boolean isDefaultPrevented() {
		return myIsDefaultPrevented;
	}

	protected void resetDefaultPrevented() {
		myIsDefaultPrevented = false;
	}
}
