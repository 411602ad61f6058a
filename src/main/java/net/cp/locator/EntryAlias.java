/*
 * Represents an alias record of class CpUSRAlias stored at uid=<escaped name>,cn=users, under its
 * domain's DN, the same container Entry uses. create and remove pass that class to the DomainAlias
 * methods, and read turns a missing name into LocatorEntryAliasNotFoundException.
 */
package net.cp.locator;

import javax.naming.directory.DirContext;

/**
 * Class representing an entry alias
 **/
class EntryAlias extends DomainAlias {
	protected static final String OBJECT_CLASS_ENTRY_ALIAS = "CpUSRAlias"; //$NON-NLS-1$

	private final String dn;

	protected final String entryName;

	/**
	 * Unlike Entry, a name holding @ is not split and goes whole into the DN.
	 */
	public EntryAlias(String entryName, String domainName, Environment env) {
		super(domainName, env);

		checkNullAndEmpty("Entry name", entryName); //$NON-NLS-1$
		this.entryName = entryName;
		dn = "uid=" + escapeEntryName(entryName) + ",cn=users," + super.getDN(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Also records the real entry the alias points to, in the inherited realName field.
	 */
	public EntryAlias(String realName, String entryName, String domainName,
			Environment env) {
		this(entryName, domainName, env);
		this.realName = realName;
	}

	@Override
	public void create() throws LocatorException {
		super.create(OBJECT_CLASS_ENTRY_ALIAS, "uid", entryName); //$NON-NLS-1$
	}

	@Override
	public void remove() throws LocatorException {
		super.remove(OBJECT_CLASS_ENTRY_ALIAS);
	}

	@Override
	public void read(DirContext ctx) throws LocatorException {
		try {
			super.read(ctx);
		} catch (LocatorNameNotFoundException e) {
			throw new LocatorEntryAliasNotFoundException(entryName, domainName,
					e.getCause());
		}
	}

	public String getEntryName() {
		return entryName;
	}

	@Override
	protected String getDN() {
		return dn;
	}

	@Override
	public Object getCacheID() {
		return getLookupCacheID(entryName, domainName);
	}

	/**
	 * Same rule as Entry.getLookupCacheID, so an equal name and domain give equal keys for both.
	 */
	public static Object getLookupCacheID(String entryName, String domainName) {
		if (entryName.contains("@")) { //$NON-NLS-1$
			return entryName.toLowerCase();
		} else {
			return (entryName + "@" + domainName).toLowerCase(); //$NON-NLS-1$
		}
	}
}
