package net.cp.locator;

/**
 * Exception thrown by Locator when attempt to create something that
 * already exists.
 **/
public class LocatorNameAlreadyBoundException extends LocatorException {
	/**
	 * Entry.create throws this when the DN already exists.
	 */
	public LocatorNameAlreadyBoundException() {
	}

	public LocatorNameAlreadyBoundException(String msg) {
		super(msg);
	}

	public LocatorNameAlreadyBoundException(Throwable cause) {
		super(cause);
	}

	public LocatorNameAlreadyBoundException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
