package net.cp.locator;

/**
 * Class thrown if no resource exists for a specified entry alias.
 **/
public class LocatorEntryAliasNotFoundException extends
		LocatorEntryNotFoundException {

	/**
	 * The alias name is reported as the entry name. Catching LocatorEntryNotFoundException also
	 * catches this exception.
	 */
	public LocatorEntryAliasNotFoundException(String entryAliasName,
			String domainName, Throwable cause) {
		super(entryAliasName, domainName, cause);
	}
}
