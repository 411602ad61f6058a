package net.cp.locator;

/**
 * Class thrown if no resource exists for a specified domain alias.
 **/
public class LocatorDomainAliasNotFoundException extends
		LocatorDomainNotFoundException {

	/**
	 * The alias name is stored as the domain name. Catching LocatorDomainNotFoundException also
	 * catches this exception.
	 */
	public LocatorDomainAliasNotFoundException(String domainAliasName,
			Throwable cause) {
		super(domainAliasName, cause);
	}
}
