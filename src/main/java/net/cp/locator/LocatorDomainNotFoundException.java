package net.cp.locator;

/**
 * Class thrown if no resource exists for a specified domain.
 **/
public class LocatorDomainNotFoundException extends
		LocatorNameNotFoundException {
	protected final String domainName;

	/**
	 * This subclasses LocatorNameNotFoundException, so generic not-found handlers also catch it.
	 */
	public LocatorDomainNotFoundException(String domainName, Throwable cause) {
		super("No such domain [" + domainName + "] exists.", cause); //$NON-NLS-1$ //$NON-NLS-2$

		this.domainName = domainName;
	}

	public String getDomainName() {
		return domainName;
	}
}
