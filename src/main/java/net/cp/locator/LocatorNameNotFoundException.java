package net.cp.locator;

/**
 * Exception thrown by Locator when attempt to find thing that doesn't
 * exist.
 **/
public class LocatorNameNotFoundException extends LocatorException {
	/**
	 * This is the base of the domain and entry not-found exceptions. Entry.read catches it to
	 * rethrow a more specific one.
	 */
	public LocatorNameNotFoundException() {
	}

	public LocatorNameNotFoundException(String msg) {
		super(msg);
	}

	public LocatorNameNotFoundException(Throwable cause) {
		super(cause);
	}

	public LocatorNameNotFoundException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
