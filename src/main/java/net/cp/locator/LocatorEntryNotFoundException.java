package net.cp.locator;

/**
 * Class thrown if no resource exists for a specified entry.
 **/
public class LocatorEntryNotFoundException extends
		LocatorNameNotFoundException {
	protected final String entryName;
	protected final String domainName;

	/**
	 * Entry and EntryAlias raise this in place of a generic not-found error. They pass on the
	 * cause of that error, which is the underlying naming exception.
	 */
	public LocatorEntryNotFoundException(String entryName, String domainName,
			Throwable cause) {
		super("No such entry [" + entryName + "] exists in domain [" + domainName //$NON-NLS-1$ //$NON-NLS-2$
				+ "].", cause); //$NON-NLS-1$

		this.entryName = entryName;
		this.domainName = domainName;
	}

	public String getEntryName() {
		return entryName;
	}

	public String getDomainName() {
		return domainName;
	}
}
