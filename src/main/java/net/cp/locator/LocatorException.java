/*
 * Checked exception for locator failures, with constructors that pass a message and a cause to
 * Exception.
 */
package net.cp.locator;

/**
 * Base exception thrown by Locator methods.
 **/
public class LocatorException extends Exception {
	public LocatorException() {
	}

	public LocatorException(String msg) {
		super(msg);
	}

	public LocatorException(Throwable cause) {
		super(cause);
	}

	public LocatorException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
