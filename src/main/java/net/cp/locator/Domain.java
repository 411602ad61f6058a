/*
 * Mirrors the directory entry of one real domain, named cn=<domain> under the platform entry, and
 * keeps its SID, aliases, disabled flag and resource bundles in fields. Reading goes through the
 * inherited read path, which passes the fetched attributes to read(Attributes); that step refuses
 * entries that lack the real-domain object class. The directory-changing methods each open a
 * writable context and make the change. Where a field mirrors the changed data, they update it
 * only after the write succeeds, and they close the context in a finally block. Those public
 * methods and read(Attributes) are synchronized on the instance, while the getters return fields
 * without locking.
 */
package net.cp.locator;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.naming.ContextNotEmptyException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

/**
 * A representation of a Domain within the locator
 *
 */
class Domain
    extends Platform
    implements Cacheable
{

    ///////////////////////////////////////////////////////////////////////////
    // CONSTANTS
    ///////////////////////////////////////////////////////////////////////////

    protected static final String OBJECT_CLASS_DOMAIN = "CpDomainConfig";
    /**
     * Object class given to the cn=users child that create builds under each new domain.
     */
    protected static final String OBJECT_CLASS_USER_DATA = "CpUserData";

    /**
     * A true value marks the domain disabled; setDisabled writes it as "TRUE" and clears the flag
     * by removing the attribute, never by storing false.
     */
    protected static final String DISABLED_ATTR = "cpLOCDisabled";
    /**
     * Single-element id arrays like this one are passed to getAttributes so that only the named
     * attribute is fetched, changed and written back.
     */
    protected static final String [] DISABLED_ATTR_ID = {DISABLED_ATTR};

    /**
     * Multi-valued attribute holding one value per alias name.
     */
    protected static final String ALIASES_ATTR = "cpLOCAliases";
    protected static final String [] ALIASES_ATTR_ID = {ALIASES_ATTR};

    /**
     * Written once by create from a fresh UUID value and read back into the sid field.
     */
    protected static final String SID_ATTR = "cpSID";
    protected static final String [] SID_ATTR_ID = {SID_ATTR};



    ///////////////////////////////////////////////////////////////////////////
    // NON-EVENT HANDLING FIELDS
    ///////////////////////////////////////////////////////////////////////////

    private String dn = null;


    ///////////////////////////////////////////////////////////////////////////
    // DATA FIELDS
    ///////////////////////////////////////////////////////////////////////////
    protected String domainName;
    /**
     * Null until read or create succeeds.
     */
    protected String sid;
    /**
     * Built by readSet; after create, or after removeAlias on an entry with no aliases, it is the
     * immutable Collections.EMPTY_SET.
     */
    protected Set aliases;
    /**
     * Mirrors DISABLED_ATTR; setDisabled assigns it even on paths that wrote nothing.
     */
    protected boolean isDisabled = false;

    /**
     * Built by readMap from the BUNDLES_ATTR values; its keys are the bundle names that
     * removeBundle accepts. Null until read or create.
     */
    private Map bundles;
    /**
     * Single value of PREF_BUNDLES_ATTR; stays null until read finds the attribute or
     * setPreferredBundles stores one.
     */
    private String preferredBundles = null;



    /**
     * Only computes names; nothing is read from or written to the directory until read or create
     * runs. Example: domain "example.org" gives dn "cn=example.org," followed by the DN that the
     * superclass returns.
     */
    public Domain(final String domainName, final Environment env)
    {
        super(env);

        // Rejects a null or empty name before the DN is built from it.
        checkNullAndEmpty("Domain name", domainName);
        this.domainName = domainName;

        // Build the dn
        dn = "cn=" + domainName + "," + super.getDN();

    }

    /**
     * An alias entry lacks CpDomainConfig among its object class values, so this throws the
     * unchecked IllegalStateException rather than a NamingException. read(Attributes) calls it
     * before touching any field, so a failed check leaves the previous state intact.
     */
    protected void checkReal(final Attributes attrs)
        throws NamingException
    {
        // Make sure this is a real domain - not a domain alias.
        if(!contains(attrs.get(OBJECT_CLASS_ATTR).getAll(),
                     OBJECT_CLASS_DOMAIN))
            throw new IllegalStateException("Not a real domain ["
                                            + domainName + "].");
    }


    ///
    /// READ
    ///
    public void read(DirContext ctx)
        throws LocatorException
    {
        try {
            // The inherited read does the lookup; a missing entry is reported as a domain-specific
            // not-found that carries the domain name, and any other LocatorException passes
            // through unchanged.
            super.read(ctx);
        } catch (LocatorNameNotFoundException e) {
            throw new LocatorDomainNotFoundException(domainName, e);
        }

    }

    protected synchronized void read(final Attributes attrs)
        throws NamingException
    {
        checkReal(attrs);

        // Inherited fields are filled first, then this class's fields; each read helper receives
        // null when the entry lacks that attribute, because Attributes.get returns null for an
        // absent id.
        super.read(attrs);

        sid = readString(attrs.get(SID_ATTR));
        aliases = readSet(attrs.get(ALIASES_ATTR));
        isDisabled = readBoolean(attrs.get(DISABLED_ATTR));
        bundles = readMap(attrs.get(BUNDLES_ATTR));
        preferredBundles = readString(attrs.get(PREF_BUNDLES_ATTR));
    }


    ///
    /// CREATE
    ///

    public synchronized void create()
        throws LocatorException
    {
        // Obtained before the try, so the outer finally closes it on every path once it exists,
        // including when the users child fails.
        DirContext ctx = getWritableDirContext();

        DirContext domainCtx = null;
        try {
            // Build the SID
            String tempSID = UUID.getInstance().toString();

            // Create the domain
            Attributes attrs = new BasicAttributes();
            // Only the object class, SID and cn are written; aliases, bundles, disabled flag and
            // preferred bundles are left absent on the new entry.
            attrs.put(OBJECT_CLASS_ATTR, OBJECT_CLASS_DOMAIN);
            attrs.put(SID_ATTR, tempSID);
            attrs.put("cn", domainName);
            // Throws NameAlreadyBoundException when the DN already exists, which the outer catch
            // turns into LocatorNameAlreadyBoundException before any field is set.
            domainCtx = ctx.createSubcontext(getDN(), attrs);

            // Initialize the users context
            try {
                // Any NamingException in this block rolls back the domain entry created above. If
                // that destroySubcontext call fails too, its exception replaces the original one.
                attrs = new BasicAttributes();
                attrs.put("cn", "users");
                attrs.put(OBJECT_CLASS_ATTR, OBJECT_CLASS_USER_DATA);
                // Every domain gets a cn=users child; remove deletes it before the domain entry
                // itself.
                DirContext usersCtx =  domainCtx.createSubcontext("cn=users", attrs);
                usersCtx.close();
            } catch (NamingException e) {
                // Try to remove the domain and throw the error
                ctx.destroySubcontext(getDN());
                // The rethrown error reaches the outer catches and becomes a LocatorException, so
                // the caller never sees a domain without its users child.
                throw e;
            } finally {
                // Closes the domain subcontext whether the child was made or not; the users
                // subcontext was already closed above.
                domainCtx.close();
            }

            // Set data
            sid = tempSID;

            // Since there is nothing out there, we can assume this:
            aliases = Collections.EMPTY_SET;
            // A brand-new entry has no service strings, aliases or bundles, so the fields are set
            // to the immutable empty collections without another read. lastRefreshedAt then marks
            // them as fresh.
            serviceStringMap = Collections.EMPTY_MAP;
            lastRefreshedAt = System.currentTimeMillis();
            bundles = Collections.EMPTY_MAP;

            if (log.logDebug()) log.debug("Created [" + dn + "].");
        } catch (NameAlreadyBoundException e) {
            throw new LocatorNameAlreadyBoundException("Cannot create, " +
                                                       "already exists ["
                                                       + getDN() + "].");
        } catch (NamingException e) {
            throw new LocatorException("Failed to create ["
                                       + getDN() + "]", e);
        } finally {
            LDAP.closeDirContext(ctx);
        }
    }

    ///
    /// REMOVE
    ///
    public synchronized void remove()
        throws LocatorException
    {
        // Make certain this domain contains no service strings
        // as all data must be cleaned out with removal of their
        // respective platforms.
        if(!getServiceStrings().isEmpty())
            throw new IllegalStateException("Contains service strings.");

        // If no asserts have failed - we can write
        DirContext ctx = getWritableDirContext();

        // Children are destroyed before the domain because a directory entry with children cannot
        // be deleted. A ContextNotEmptyException means some other child still remains, and it is
        // reported as UnsupportedOperationException.
        try {
            // Destroy the users and domain data
            ctx.destroySubcontext("cn=users," + getDN());
            // A missing child raises NameNotFoundException here, reported as the domain not being
            // found, and stops before the domain entry itself is touched.
            ctx.destroySubcontext("cn=domain," + getDN());
            ctx.destroySubcontext(getDN());

            if (log.logDebug()) log.debug("Removed [" + getDN() + "].");
        } catch (ContextNotEmptyException e) {
            throw new UnsupportedOperationException("Cannot remove ["
                                                    + getDN() + "] because it "
                                                    + "is not empty.");
        } catch (NameNotFoundException e) {
            throw new LocatorDomainNotFoundException(domainName, e);
        } catch (NamingException e) {
            throw new LocatorException("Failed to remove [" + getDN() + "].", e);
        } finally {
            LDAP.closeDirContext(ctx);
        }
    }

    ///
    /// RENAME
    ///
    public synchronized void rename(String newName)
        throws LocatorException
    {
        checkNullAndEmpty("New domain name", newName);

        // newName now holds the relative name, e.g. "beta" becomes "cn=beta".
        newName = "cn=" + newName;

        // Splits the current DN at its first comma into the relative name and the parent DN.
        // Example: dn "cn=alpha,P" gives i = 8, old name "cn=alpha" and parent "P"; the split
        // relies on the domain name holding no comma.
        int i = getDN().indexOf(',');
        // dn and domainName change below only after the directory rename succeeds; a thrown
        // LocatorException leaves both as they were.
        rename(getDN().substring(i+1),
               getDN().substring(0, i), newName);

        // Build the dn
        dn = newName + "," + super.getDN();
        // Drops the three-character "cn=" prefix, so "cn=beta" gives back "beta".
        domainName = newName.substring(3);
    }

    ///
    /// RENAME PRIVATE
    ///
    protected void rename(final String parentDN, final String oldDN,
                          final String newDN)
        throws LocatorException
    {
        DirContext parentCtx;
        DirContext ctx = getWritableDirContext();
        try {
            // The parent is looked up so that old and new names can be given relative to it. The
            // inner finally closes the parent context whether or not the rename succeeds.
            parentCtx = (DirContext) ctx.lookup(parentDN);
            try {
                parentCtx.rename(oldDN, newDN);
            } finally {
                parentCtx.close();
            }
            if (log.logDebug()) log.debug("Renamed [" + oldDN + "] to ["
                                          + newDN + "] in ["
                                          + parentDN + "].");
        } catch (NameAlreadyBoundException e) {
            // The new relative name already exists under the same parent.
            throw new LocatorNameAlreadyBoundException("Cannot rename ["
                                                       + oldDN
                                                       + "] " + "to ["
                                                       + newDN
                                                       + "] in ["
                                                       + parentDN
                                                       + "] "
                                                       + " because of " +
                                                       "name collision.", e);
        }  catch (NameNotFoundException e) {
            // A missing parent or old entry is reported against domainName, which still holds the
            // old name at this point.
            throw new LocatorDomainNotFoundException(domainName, e);
        } catch (NamingException e) {
            throw new LocatorException("Failed to rename [" + oldDN
                                       + "] to [" + newDN
                                       + "] in [" + parentDN + "].", e);
        } finally {
            LDAP.closeDirContext(ctx);
        }
    }

    ///
    /// ADD ALIAS
    ///
    public synchronized void addAlias(final String aliasName)
        throws LocatorException
    {


        DirContext ctx = getWritableDirContext();
        try {

            // Only the aliases attribute is fetched, so the local set can be rebuilt from the
            // directory's current values plus the new one without rereading the whole entry.
            Attributes attrs = ctx.getAttributes(getDN(), ALIASES_ATTR_ID);
            Attribute attr = attrs.get(ALIASES_ATTR);

             // Create the attribute if it is not found
            if(attr == null)
                attr = new BasicAttribute(ALIASES_ATTR);

             // Add the alias
            ModificationItem [] modItems =
            {
                new ModificationItem(DirContext.ADD_ATTRIBUTE,
                        new BasicAttribute(ALIASES_ATTR, aliasName))
            };

            // ADD_ATTRIBUTE with a single value appends it to any existing values, or creates the
            // attribute when it is absent.
            ctx.modifyAttributes(getDN(), modItems);

            // Update the internal value
            attr.add(aliasName);
            // attr was changed locally only after the write succeeded; if modifyAttributes throws,
            // aliases keeps its old value.
            aliases = readSet(attr);


        } catch (NameNotFoundException e) {
            throw new LocatorDomainNotFoundException(domainName, e);
        } catch (NamingException e) {
            throw new LocatorException("Failed to add aliasName ["
                    + aliasName + "] in [" + getDN() + "]", e);
        } finally {
            LDAP.closeDirContext(ctx);
        }
    }

    ///
    /// REMOVE ALIAS
    ///
    public synchronized void removeAlias(final String aliasName)
        throws LocatorException
    {
        DirContext ctx = getWritableDirContext();
        try
        {
            Attributes attrs = ctx.getAttributes(getDN(), ALIASES_ATTR_ID);
            Attribute attr = attrs.get(ALIASES_ATTR);

            // If there are aliases - remove ours
            if(attr != null)
            {
                // REMOVE_ATTRIBUTE with a value removes just that value; the other aliases stay.
                ModificationItem [] modItems =
                {
                    new ModificationItem(DirContext.REMOVE_ATTRIBUTE,
                                         new BasicAttribute(ALIASES_ATTR,
                                                            aliasName)),
                };
                ctx.modifyAttributes(getDN(), modItems);
                attr.remove(aliasName);
                // Rebuilt from the fetched values minus the removed one, without another directory
                // read.
                aliases = readSet(attr);
            }
            // Else - just warn the user
            else
            {
                // Possible race condition
                if(log.logWarning()) log.warning("Cannot remove alias ["
                                                 + aliasName
                                                 + "] because no aliases "
                                                 + "are defined.");

                // With no aliases stored, the local set is reset to empty to match the directory,
                // and nothing is written.
                aliases = Collections.EMPTY_SET;
            }
        } catch (NameNotFoundException e) {
            throw new LocatorDomainNotFoundException(domainName, e);
        } catch (NamingException e) {
            throw new LocatorException("Failed to remove aliasName ["
                    + aliasName + "] in [" + getDN() + "]", e);
        } finally {
            LDAP.closeDirContext(ctx);
        }
    }

    public synchronized void setDisabled(final boolean disable)
        throws LocatorException
    {
        DirContext ctx = getWritableDirContext();
        try {
            // attrs holds at most the disabled attribute, so each modifyAttributes call below that
            // passes attrs touches only that attribute.
            Attributes attrs = ctx.getAttributes(getDN(), DISABLED_ATTR_ID);
            Attribute attr = attrs.get(DISABLED_ATTR);

            if(disable)
            {
                // Add or set the attribute
                if(attr != null)
                {
                    // If it's not true - set it
                    if(!readBoolean(attr))
                    {
                        // Example: a stored "FALSE" with disable true is cleared, "TRUE" is added,
                        // and the whole attribute is replaced with that one value.
                        attr.clear();
                        attr.add("TRUE");
                        ctx.modifyAttributes(getDN(), DirContext.REPLACE_ATTRIBUTE, attrs);
                    }
                    // else  - nothing to do
                }
                // Else set it for the first time
                else
                {
                    // Attribute absent: it is added for the first time with value "TRUE".
                    attrs.put(DISABLED_ATTR, "TRUE");
                    ctx.modifyAttributes(getDN(), DirContext.ADD_ATTRIBUTE, attrs);
                }
            }
            else
            {
                // Remove the attribute if it is true
                if(readBoolean(attr))
                {
                    // Removes the attribute by the values it was fetched with, which deletes it
                    // from the entry; when it is absent or not true, nothing is written.
                    ctx.modifyAttributes(getDN(), DirContext.REMOVE_ATTRIBUTE, attrs);
                }
                // else - nothing to do
            }

            // Set on every successful path, including the ones that wrote nothing.
            isDisabled = disable;

        } catch (NameNotFoundException e) {
            throw new LocatorDomainNotFoundException(domainName, e);
        } catch (NamingException e) {
            throw new LocatorException("Failed to set disable ["
                    + disable + "] in [" + getDN() + "]", e);
        } finally {
            LDAP.closeDirContext(ctx);
        }
    }

    /**
     * Overrides the inherited DN with this domain's own entry; super.getDN() still yields the
     * parent used to build it.
     */
    protected String getDN()
    {
        return(dn);
    }


    /**
     * Used for cacheing.
     * @return the name of the Domain
     */
    public Object getCacheID()
    {
        return(getLookupCacheID(domainName));
    }

    /**
     * Lower-casing makes the key case-insensitive: "Example.ORG" and "example.org" give the same
     * key, so a lookup by any casing finds the instance cached under getCacheID. A null name
     * throws NullPointerException.
     */
    public static Object getLookupCacheID(final String domName)
    {
        return(domName.toLowerCase());
    }


    ///////////////////////////////////////////////////////////////////////////
    // Resource bundles
    ///////////////////////////////////////////////////////////////////////////

    private static final String BUNDLES_ATTR = "cpLOCBundles";
    /**
     * Limits getAttributes to this one attribute, like the other id arrays.
     */
    private static final String [] BUNDLES_ATTR_ID = {BUNDLES_ATTR};

    private static final String PREF_BUNDLES_ATTR = "cpLOCPreferredBundles";
    private static final String [] PREF_BUNDLES_ATTR_ID = {PREF_BUNDLES_ATTR};

    ///
    /// BUNDLE
    ///
    public synchronized void addBundle(final String bundle)
        throws LocatorException
    {

        DirContext ctx = getWritableDirContext();
        try {

            // Same pattern as addAlias: only the bundles attribute is fetched and, when absent, a
            // local empty one stands in for rebuilding the map.
            Attributes attrs = ctx.getAttributes(getDN(), BUNDLES_ATTR_ID);
            Attribute attr = attrs.get(BUNDLES_ATTR);

            // Create the attribute if it is not found
            if(attr == null)
                attr = new BasicAttribute(BUNDLES_ATTR);

            // Add the bundle
            ModificationItem [] modItems =
                {
                    new ModificationItem(DirContext.ADD_ATTRIBUTE,
                                         new BasicAttribute(BUNDLES_ATTR, bundle))
                };

            ctx.modifyAttributes(getDN(), modItems);

            // Update the internal value
            attr.add(bundle);
            // Rebuilt from the fetched values plus the new one, only after the write succeeded.
            bundles = readMap(attr);


        } catch (NameNotFoundException e) {
            throw new LocatorDomainNotFoundException(domainName, e);
        } catch (NamingException e) {
            throw new LocatorException("Failed to add bundle ["
                                       + bundle + "] in [" + getDN() + "]", e);
        } finally {
            LDAP.closeDirContext(ctx);
        }
    }


    /**
     * bundleName is a key into the map built by readMap. The directory removal needs the exact
     * stored value, so it is rebuilt as "name=value" from the value looked up first.
     */
    public synchronized void removeBundle(final String bundleName)
        throws LocatorException
    {
        DirContext ctx = getWritableDirContext();
        try
        {
            Attributes attrs = ctx.getAttributes(getDN(), BUNDLES_ATTR_ID);
            Attribute attr = attrs.get(BUNDLES_ATTR);

            // If there are bundles - remove ours
            if(attr != null)
            {
                // Check in the map for the bundle
                Map currentBundles = readMap(attr);
                // The map is parsed from the directory's current values rather than the cached
                // bundles field, so a stale cache cannot hide a stored bundle.
                String bundle = (String) currentBundles.get(bundleName);

                // If it is there
                if(bundle != null)
                {
                    // Example: name "en" mapped to "messages_en" gives "en=messages_en" as the
                    // value to remove.
                    bundle = bundleName + "=" + bundle;
                    ModificationItem [] modItems =
                        {
                            new ModificationItem(DirContext.REMOVE_ATTRIBUTE,
                                                 new BasicAttribute(BUNDLES_ATTR,
                                                                    bundle)),
                        };
                    ctx.modifyAttributes(getDN(), modItems);
                    attr.remove(bundle);
                    // Rebuilt from the fetched values minus the removed one.
                    bundles = readMap(attr);
                }
                else
                {
                    // Unknown name: only a warning; neither the directory nor the bundles field
                    // changes.
                    if(log.logWarning()) log.warning("Cannot remove bundle ["
                                                     + bundleName
                                                     + "] because it is not "
                                                     + "present in the bundle list .");
                }
            }

            // Else - just warn the user
            else
            {
                // Possible race condition
                if(log.logWarning()) log.warning("Cannot remove bundl ["
                                                 + bundleName
                                                 + "] because no bundles "
                                                 + "are defined.");

                // No bundle attribute at all: the cached map is reset to empty to match the
                // directory.
                bundles = Collections.EMPTY_MAP;
            }
        } catch (NameNotFoundException e) {
            throw new LocatorDomainNotFoundException(domainName, e);
        } catch (NamingException e) {
            throw new LocatorException("Failed to remove bundlName ["
                                       + bundleName + "] in ["
                                       + getDN() + "]", e);
        } finally {
            LDAP.closeDirContext(ctx);
        }
    }

    /**
     * Returns the field itself, not a copy; it is null before any read or create, and the
     * immutable Collections.EMPTY_MAP after create.
     */
    public Map getBundleList()
    {
        return(bundles);
    }


    public synchronized void setPreferredBundles(final String preferredBundles)
        throws LocatorException
    {
        // Null or empty values are rejected before any directory access, so this method cannot
        // clear the attribute.
        checkNullAndEmpty("New preferredBundles", preferredBundles);

        DirContext ctx = getWritableDirContext();
        try {
            Attributes attrs = ctx.getAttributes(getDN(), PREF_BUNDLES_ATTR_ID);
            Attribute attr = attrs.get(PREF_BUNDLES_ATTR);

            // If found, set the attribute
            if(attr != null)
            {
                attr.clear();
                attr.add(preferredBundles);
                // Replacing leaves exactly the one new value, whatever was stored before.
                ctx.modifyAttributes(getDN(), DirContext.REPLACE_ATTRIBUTE, attrs);
            }
            // If not found, add it
            else
            {
                attrs.put(PREF_BUNDLES_ATTR, preferredBundles);
                ctx.modifyAttributes(getDN(), DirContext.ADD_ATTRIBUTE, attrs);
            }
            // Cached only after the directory write succeeded.
            this.preferredBundles = preferredBundles;
        }
        catch (NameNotFoundException e) {
            throw new LocatorDomainNotFoundException(domainName, e);
        } catch (NamingException e) {
            throw new LocatorException("Failed to set " +  PREF_BUNDLES_ATTR +
                                       " to [" + preferredBundles +
                                       "] in [" + getDN() + "]", e);
        } finally {
            LDAP.closeDirContext(ctx);
        }
    }

    public String getPreferredBundles()
    {
        return(preferredBundles);
    }


    /**
     * Null until read or create.
     */
    public Set getAliases()
    {
        return(aliases);
    }

    /**
     * @return whether the domain is disabled
     */
    public boolean isDisabled()
    {
        return(isDisabled);
    }


    public String getDomainName()
    {
        return(domainName);
    }

    /** Sets the domain name and rebuilds the dn.
     */
    protected void setDomainName(final String newName)
    {
        // Changes only the in-memory name and DN; unlike rename(String), no directory entry is
        // renamed.
        checkNullAndEmpty("New domain name", newName);
        dn = "cn=" + newName + "," + super.getDN();
        domainName = newName;
    }


    public String getSID()
    {
        return(sid);
    }

} // End Domain
