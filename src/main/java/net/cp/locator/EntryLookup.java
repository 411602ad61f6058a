package net.cp.locator;

/**
 * Class acting like a pointer into an entry
 **/
class EntryLookup extends DomainLookup {
	private final String dn;

	public EntryLookup(String domainName, String sid, Environment env) {
		super(sid, env);

		// For example, "cn=users,cn=<domain>," followed by the base DN. Entries under it are
		// matched on uid.
		dn = "cn=users,cn=" + domainName + "," + super.getDN(); //$NON-NLS-1$ //$NON-NLS-2$
		lookupID = "uid"; //$NON-NLS-1$
	}

    public EntryLookup(Entry entry, Environment env) {
        this(entry.getDomainName(), entry.getSID(), env);

		// The name is copied from the entry after the SID-based setup.
		name = entry.getEntryName();
    }

	@Override
	protected String getDN() {
		return dn;
	}
}
