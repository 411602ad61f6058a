/*
 * Models one user or group record stored at uid=<escaped name>,cn=users, under its domain's DN,
 * and keeps its bundle value alongside the state inherited from Domain. The constructor resolves a
 * name@domain form and builds the DN, and the getDN override hands that DN to every inherited
 * directory call in place of the domain's own. The structural class comes from the four-argument
 * constructor or from the objectClass values seen on a read, and create and getType need it.
 * create, remove and setBundle open a writable context and close it in finally, and cached fields
 * change only after the directory call returns.
 */
package net.cp.locator;

import java.util.Collections;
import java.util.StringTokenizer;

import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

/**
 * Encpsulates a real entry's data
 **/
class Entry extends Domain {
	private static final String BUNDLE_ATTR = "cpLOCBundle"; //$NON-NLS-1$
	/**
	 * Passed to getAttributes in setBundle so that only the bundle attribute is fetched.
	 */
	private static final String[] BUNDLE_ATTR_ID = { BUNDLE_ATTR };

	/**
	 * The only two structural classes an entry may have; getType maps them to
	 * Locator.ENTRY_TYPE_USER and ENTRY_TYPE_GROUP.
	 */
	public static final String OBJECT_CLASS_USER = "CpUSRUserRecord"; //$NON-NLS-1$
	public static final String OBJECT_CLASS_GROUP = "CpUSRGroupRecord"; //$NON-NLS-1$

	/**
	 * Rebuilt by the constructor and by each rename; getDN returns it so inherited reads and
	 * renames address this entry rather than the domain.
	 */
	private String dn = null;

	// optional structural class
	protected String clazz = null;

	/**
	 * Kept unescaped; escaping happens only when the DN is built.
	 */
	protected String entryName;

	// bundle data
	private String bundle;

	public Entry(String entryName, String domainName, Environment env) {
		super(domainName, env);

		if (entryName.contains("@")) { //$NON-NLS-1$
			String aliasName = entryName;
			String aliasDomain = domainName;

			// process alias
			StringTokenizer st = new StringTokenizer(entryName, "@"); //$NON-NLS-1$
			if (st.countTokens() == 2) {
				aliasName = st.nextToken();
				aliasDomain = st.nextToken();
			}

			// The domain is switched before super.getDN() is read below, so the DN lands under the
			// resolved domain.
			super.setDomainName(aliasDomain);
			checkNullAndEmpty("Entry name", aliasName); //$NON-NLS-1$
			this.entryName = aliasName;
			dn = "uid=" + escapeEntryName(aliasName) + ",cn=users," + super.getDN(); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			checkNullAndEmpty("Entry name", entryName); //$NON-NLS-1$
			this.entryName = entryName;
			dn = "uid=" + escapeEntryName(entryName) + ",cn=users," + super.getDN(); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public Entry(String clazz, String entryName, String domainName,
			Environment env) {
		this(entryName, domainName, env);

		// Any other value, null included, fails equals on both constants and throws.
		if (!OBJECT_CLASS_USER.equals(clazz) && !OBJECT_CLASS_GROUP.equals(clazz)) {
			throw new IllegalArgumentException("Invalid class [" + clazz + "]."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		this.clazz = clazz;
	}

	@Override
	protected String getDN() {
		return dn;
	}

	/**
	 * A missing name is rethrown as LocatorEntryNotFoundException, still a
	 * LocatorNameNotFoundException, with the original cause kept.
	 */
	@Override
	public void read(DirContext ctx) throws LocatorException {
		try {
			super.read(ctx);
		} catch (LocatorNameNotFoundException e) {
			throw new LocatorEntryNotFoundException(entryName, domainName, e
					.getCause());
		}
	}

	/**
	 * checkReal runs before the inherited read, so a record that is neither user nor group stops
	 * with IllegalStateException before the inherited read runs.
	 */
	@Override
	protected synchronized void read(Attributes attrs) throws NamingException {
		checkReal(attrs);
		super.read(attrs);

		// get bundle data
		bundle = readString(attrs.get(BUNDLE_ATTR));
	}

	/**
	 * Fills clazz only while it is unset, so a class given to the constructor is kept without
	 * checking the record. User is tested first, so a record listing both counts as a user.
	 */
	@Override
	protected void checkReal(Attributes attrs) throws NamingException {
		// get entry type
		if (clazz == null) {
			Attribute attr = attrs.get(OBJECT_CLASS_ATTR);
			if (contains(attr.getAll(), OBJECT_CLASS_USER)) {
				clazz = OBJECT_CLASS_USER;
			} else if (contains(attr.getAll(), OBJECT_CLASS_GROUP)) {
				clazz = OBJECT_CLASS_GROUP;
			} else {
				throw new IllegalStateException("Not a real entry [" + //$NON-NLS-1$
						entryName + "@" + domainName + "]."); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	@Override
	public Object getCacheID() {
		return getLookupCacheID(entryName, domainName);
	}

	public static Object getLookupCacheID(String entryName, String domainName) {
		// A name already carrying @ is only lowercased, so "Bob@X" gives "bob@x" whatever
		// domainName holds.
		if (entryName.contains("@")) { //$NON-NLS-1$
			return entryName.toLowerCase();
		} else {
			return (entryName + "@" + domainName).toLowerCase(); //$NON-NLS-1$
		}
	}

	@Override
	public synchronized void create() throws LocatorException {
		// clazz is set only by the four-argument constructor or a read, so an entry built with the
		// short constructor must be read first.
		if (clazz == null)
			throw new IllegalStateException("Structural class not set"); //$NON-NLS-1$

		DirContext ctx = getWritableDirContext();
		try {
			// create sid
			String tempSID = UUID.getInstance().toString();

			Attributes attrs = new BasicAttributes();
			attrs.put(OBJECT_CLASS_ATTR, clazz);
			attrs.put("uid", entryName); //$NON-NLS-1$
			attrs.put(SID_ATTR, tempSID);
			// The context returned by createSubcontext is closed at once; the outer ctx is closed
			// in finally.
			ctx.createSubcontext(getDN(), attrs).close();

			// set instance data
			sid = tempSID;
			// These fields are set only after the directory write succeeds, so a failed create
			// leaves the object unchanged; a new entry starts with no aliases or service strings.
			aliases = Collections.EMPTY_SET;
			serviceStringMap = Collections.EMPTY_MAP;
			lastRefreshedAt = System.currentTimeMillis();

			if (log.logDebug())
				log.debug("Created entry [" + entryName + "@" + domainName + "]."); //$NON-NLS-1$//$NON-NLS-2$
		} catch (NameAlreadyBoundException e) {
			// Caught before NamingException, its superclass, so a duplicate uid reports as already
			// bound.
			throw new LocatorNameAlreadyBoundException(
					"Entry [" + getDN() + "] already exists."); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (NameNotFoundException e) {
			// The parent DN cn=users,<domain DN> is missing, reported as the domain not existing.
			throw new LocatorDomainNotFoundException(domainName, e);
		} catch (NamingException e) {
			throw new LocatorException("Failed to create entry [" + getDN() //$NON-NLS-1$
					+ "]", e); //$NON-NLS-1$
		} finally {
			LDAP.closeDirContext(ctx);
		}
	}

	/**
	 * Refuses while any service string remains, before a context is opened.
	 */
	@Override
	public void remove() throws LocatorException {
		// make sure empty
		if (!getServiceStrings().isEmpty())
			throw new IllegalStateException("Contains service strings."); //$NON-NLS-1$

		DirContext ctx = getWritableDirContext();
		try {
			// remove
			ctx.destroySubcontext(getDN());
		} catch (NameNotFoundException e) {
			throw new LocatorEntryNotFoundException(entryName, domainName, e);
		} catch (NamingException e) {
			throw new LocatorException("Failed to remove [" + getDN() + "].", //$NON-NLS-1$ //$NON-NLS-2$
					e);
		} finally {
			LDAP.closeDirContext(ctx);
		}
	}

	/**
	 * Renames within the same parent: for dn "uid=bob,cn=users,cn=d,X" and newName "ann", i is 7,
	 * the base is "cn=users,cn=d,X", the old relative name "uid=bob" and the new one "uid=ann".
	 */
	@Override
	public synchronized void rename(String newName) throws LocatorException {
		checkNullAndEmpty("New entry name", newName); //$NON-NLS-1$

		// rename, splitting at the comma after the RDN, as an escaped name may hold commas
		int i = getDN().indexOf(",cn=users,"); //$NON-NLS-1$
		rename(getDN().substring(i + 1), getDN().substring(0, i), "uid=" //$NON-NLS-1$
				+ escapeEntryName(newName));

		dn = "uid=" + escapeEntryName(newName) + ",cn=users," + super.getDN(); //$NON-NLS-1$ //$NON-NLS-2$
		entryName = newName;
	}

	/**
	 * Moves the entry to another domain by renaming relative to the DN above the old domain, so
	 * the domain segment changes along with the uid.
	 */
	public synchronized void rename(String newName, String newDomain)
			throws LocatorException {
		checkNullAndEmpty("New entry name", newName); //$NON-NLS-1$

		// rename
		int i = getDN().indexOf(",cn=users,") - 1; //$NON-NLS-1$
		// This finds the third comma from the end of the RDN, as an escaped name may hold commas.
		// "uid=bob,cn=users,cn=a,X" gives base "X" and relative name "uid=bob,cn=users,cn=a", so
		// the domain part moves too.
		for (int j = 0; j < 3; j++) {
			i = getDN().indexOf(',', i + 1);
		}
		rename(getDN().substring(i + 1), getDN().substring(0, i), "uid=" //$NON-NLS-1$
				+ escapeEntryName(newName) + ",cn=users" + ",cn=" + newDomain); //$NON-NLS-1$ //$NON-NLS-2$

		// Done before dn is rebuilt, as in the constructor, so super.getDN() is read for the new
		// domain.
		super.setDomainName(newDomain);
		dn = "uid=" + escapeEntryName(newName) + ",cn=users," + super.getDN(); //$NON-NLS-1$ //$NON-NLS-2$
		entryName = newName;
	}

	/**
	 * Entries reject enabling and disabling, and isDisabled always throws too.
	 */
	@Override
	public synchronized void setDisabled(boolean disable)
			throws LocatorException {
		throw new UnsupportedOperationException(
				"Only domains can be disabled/enabled."); //$NON-NLS-1$
	}

	@Override
	public boolean isDisabled() {
		throw new UnsupportedOperationException(
				"Only domains can be disabled/enabled."); //$NON-NLS-1$
	}

	public String getEntryName() {
		return entryName;
	}

	/**
	 * Throws while clazz is unset, that is before a read or without the four-argument constructor.
	 */
	public int getType() {
		if (OBJECT_CLASS_USER.equals(clazz)) {
			return Locator.ENTRY_TYPE_USER;
		} else if (OBJECT_CLASS_GROUP.equals(clazz)) {
			return Locator.ENTRY_TYPE_GROUP;
		} else {
			throw new IllegalStateException("Class not set [" + clazz + "]."); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * If the record already has a bundle attribute, its values are cleared and the new one written
	 * with REPLACE_ATTRIBUTE; otherwise it is added with ADD_ATTRIBUTE. The cached field changes
	 * only after the modify succeeds.
	 */
	public synchronized void setBundle(String bundle) throws LocatorException {
		checkNullAndEmpty("New bundle", bundle); //$NON-NLS-1$

		DirContext ctx = getWritableDirContext();
		try {
			Attributes attrs = ctx.getAttributes(getDN(), BUNDLE_ATTR_ID);

			Attribute attr = attrs.get(BUNDLE_ATTR);
			if (attr != null) {
				attr.clear();
				attr.add(bundle);
				ctx.modifyAttributes(getDN(), DirContext.REPLACE_ATTRIBUTE,
						attrs);
			} else {
				attrs.put(BUNDLE_ATTR, bundle);
				ctx.modifyAttributes(getDN(), DirContext.ADD_ATTRIBUTE, attrs);
			}
			this.bundle = bundle;
		} catch (NameNotFoundException e) {
			throw new LocatorEntryNotFoundException(entryName, domainName, e);
		} catch (NamingException e) {
			throw new LocatorException("Failed to set " + BUNDLE_ATTR //$NON-NLS-1$
					+ " to [" + bundle + "] in [" + getDN() + "]", e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} finally {
			LDAP.closeDirContext(ctx);
		}
	}

	/**
	 * Returns the value cached by the last read or setBundle; nothing is fetched here.
	 */
	public String getBundle() {
		return bundle;
	}
}
