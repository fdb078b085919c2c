package rs.lib.event;

import java.util.ArrayList;

public class Signal {
	private final ArrayList<EventListener> myListeners = new ArrayList<>();

	public synchronized void add(EventListener listener) {
		if (!myListeners.contains(listener)) {
			myListeners.add(listener);
		}
	}

	public synchronized void remove(EventListener listener) {
		myListeners.remove(listener);
	}

	/**
	 * Walks a copy, so a listener may remove itself, or add another, while it is called.
	 */
	public void dispatch(Event e) {
		ArrayList<EventListener> listeners;
		synchronized (this) {
			listeners = new ArrayList<>(myListeners);
		}
		for (EventListener listener : listeners) {
			listener.onEvent(e);
		}
	}
}
