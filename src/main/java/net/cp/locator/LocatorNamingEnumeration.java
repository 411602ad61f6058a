package net.cp.locator;

import java.util.Enumeration;

/**
 * Defines an enumeration allowing retrieval of arbitrary sized data sets. Can
 * be used by code that is not dependent on javax.naming.
 **/
public interface LocatorNamingEnumeration extends Enumeration {
	/**
	 * These are Enumeration methods that throw a checked exception, so callers need not depend on
	 * javax.naming.
	 */
	boolean hasMore() throws LocatorException;

	Object next() throws LocatorException;

	void close() throws LocatorException;
}
