/*
 * Checked exception that carries a string id, such as "loadError", beside its message.
 */
package rs.lib;

public class AppException extends Exception {
	private final String myId;

	public AppException(String id, String message) {
		super(message);
		myId = id;
	}

	public String getId() {
		return myId;
	}
}
