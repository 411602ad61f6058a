/*
 * Declares the public contract for creating, renaming, removing and querying domains, domain
 * aliases, user and group entries and entry aliases, together with their service strings and
 * bundles, platform-wide service strings, listings and DSA lookup. Every method except clearCache
 * declares LocatorException, whose subclasses in this package separate not-found from
 * already-bound failures. Implementations come from LocatorFactory.getInstance(Properties, Log) on
 * a factory loaded by the class name held in net.cp.locator.factory.
 */
package net.cp.locator;

import java.util.Map;
import java.util.Set;

/**
 * Standard service locater interface for the CP platform
 **/
public interface Locator {
	/**
	 * Type codes returned by getDomainType and getEntryType; Entry.getType yields only
	 * ENTRY_TYPE_USER or ENTRY_TYPE_GROUP.
	 */
	static final int ENTRY_TYPE_DOMAIN = 1;
	static final int ENTRY_TYPE_DOMAIN_ALIAS = 2;
	static final int ENTRY_TYPE_GROUP = 3;
	static final int ENTRY_TYPE_USER = 4;
	static final int ENTRY_TYPE_USER_ALIAS = 5;

	static final String SERVICE_NAME_LOC = "CpLOCLoc"; //$NON-NLS-1$
	static final String SERVICE_NAME_UPS = "CpUPSLoc"; //$NON-NLS-1$

	void shutdown() throws LocatorException;

	String createDomain(String domainName) throws LocatorException;

	void createDomainAlias(String domainName, String domainAliasName)
			throws LocatorException;

	/**
	 * Returns the new entry's SID.
	 */
	String createUser(String entryName, String domainName)
			throws LocatorException;

	String createGroup(String entryName, String domainName)
			throws LocatorException;

	void createEntryAlias(String entryName, String domainName,
			String entryAliasName) throws LocatorException;

	void removeDomain(String domainName) throws LocatorException;

	void removeDomainAlias(String domainAliasName) throws LocatorException;

	void removeEntry(String entryName, String domainName)
			throws LocatorException;

	void removeEntryAlias(String entryAliasName, String domainName)
			throws LocatorException;

	void renameDomain(String domainName, String newDomainName)
			throws LocatorException;

	void renameEntry(String entryName, String domainName, String newEntryName)
			throws LocatorException;

	/**
	 * Unlike the three-argument form, this one also takes a target domain name.
	 */
	void renameEntry(String entryName, String domainName, String newEntryName,
			String newDomainName) throws LocatorException;

	boolean isDomainDisabled(String domainName) throws LocatorException;

	void disableDomain(String domainName) throws LocatorException;

	void enableDomain(String domainName) throws LocatorException;

	/**
	 * Raw Set and Map types leave element types unstated by this interface.
	 */
	Set getDomainAliases(String domainName) throws LocatorException;

	Set getEntryAliases(String entryName, String domainName)
			throws LocatorException;

	String getRealDomain(String domainAliasName) throws LocatorException;

	String getRealEntry(String entryAliasName, String domainName)
			throws LocatorException;

	String getRealEntryName(String entryAliasName, String domainName)
			throws LocatorException;

	String getRealEntryDomainName(String entryAliasName, String domainName)
			throws LocatorException;

	String getDomainSID(String domainName) throws LocatorException;

	String getEntrySID(String entryName, String domainName)
			throws LocatorException;

	String getDomainBySID(String sid) throws LocatorException;

	String getEntryBySID(String sid, String domainName)
			throws LocatorException;

	int getDomainType(String domainName) throws LocatorException;

	int getEntryType(String entryName, String domainName)
			throws LocatorException;

	String setDomainServiceString(String domainName, String serviceName,
			String serviceString) throws LocatorException;

	String setEntryServiceString(String entryName, String domainName,
			String serviceName, String serviceString) throws LocatorException;

	/**
	 * With refreshCache set, the entry is read again from the directory first.
	 */
	String getEntryBundle(String entryName, String domainName, boolean refreshCache)
			throws LocatorException;

	void setEntryBundle(String entryName, String domainName, String bundle)
			throws LocatorException;

	void setDomainPreferredBundles(String domainName, String preferredBundles)
			throws LocatorException;

	String getDomainPreferredBundles(String domainName, boolean refreshCache)
			throws LocatorException;

	void addDomainBundle(String domainName, String bundle)
			throws LocatorException;

	void removeDomainBundle(String domainName, String bundleName)
			throws LocatorException;

	Map getDomainBundleList(String domainName, boolean refreshCache)
			throws LocatorException;

	String getDomainServiceString(String domainName, String serviceName)
			throws LocatorException;

	String getEntryServiceString(String entryName, String domainName,
			String serviceName) throws LocatorException;

	String removeDomainServiceString(String domainName, String serviceName)
			throws LocatorException;

	String removeEntryServiceString(String entryName, String domainName,
			String serviceName) throws LocatorException;

	Map getDomainServiceStrings(String domainName) throws LocatorException;

	Map getEntryServiceStrings(String entryName, String domainName)
			throws LocatorException;

	/**
	 * The returned enumeration declares hasMore, next and close, each able to throw
	 * LocatorException, so iteration can fail midway and callers finish with close.
	 */
	LocatorNamingEnumeration listDomains(String filter)
			throws LocatorException;

	LocatorNamingEnumeration listEntries(String filter, String domainName)
			throws LocatorException;

	boolean hasEntries(String domainName) throws LocatorException;

	String setPlatformServiceString(String serviceName, String serviceString)
			throws LocatorException;

	String getPlatformServiceString(String serviceName)
			throws LocatorException;

	String removePlatformServiceString(String serviceName)
			throws LocatorException;

	Map getPlatformServiceStrings() throws LocatorException;

	DSADescriptor getDSA(String dsaID) throws LocatorException;

	/**
	 * The only method that declares no LocatorException.
	 */
	void clearCache();
}
