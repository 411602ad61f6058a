/*
 * Represents a domain alias: a directory entry cn=<alias>,cn=domains,<parent DN> whose
 * cpLOCAliasFor attribute names the real domain. Reading goes through the inherited read path into
 * read(Attributes), which fills only realName. create and remove write or delete the entry, and
 * setRealName replaces its one target value. create needs realName set beforehand, by the
 * three-argument constructor or a prior read. remove deletes the entry only when its object
 * classes include the alias class, so a real domain record is left alone.
 */
package net.cp.locator;

import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

class DomainAlias extends Readable
    implements Cacheable
{
    protected static final String OBJECT_CLASS_DOMAIN_ALIAS = "CpDOMAlias";
    protected static final String REAL_NAME_ATTR = "cpLOCAliasFor";
    protected static final String [] REAL_NAME_ATTR_ID = {REAL_NAME_ATTR};

    /**
     * Fixed at construction; example: alias "ex.org" gives "cn=ex.org,cn=domains," followed by the
     * superclass DN.
     */
    private final String dn;

    protected final String domainName;


    /**
     * Name of the domain this alias points to; null after the two-argument constructor until read
     * or setRealName succeeds.
     */
    protected String realName;


    public DomainAlias(final String domainName,
                       final Environment env)
    {
        super(env);

        checkNullAndEmpty("Domain name", domainName);
        this.domainName = domainName;
        this.dn = "cn=" + domainName + ",cn=domains," + super.getDN();
    }

    /**
     * Delegates to the two-argument constructor for validation and the DN, then records the target
     * so create can write it.
     */
    public DomainAlias(final String realName, final String domainName,
                       final Environment env)
    {
        this(domainName, env);

        this.realName = realName;
    }

    public void create()
        throws LocatorException
    {
        // Passes the alias object class and cn as the naming attribute to the shared create
        // helper.
        create(OBJECT_CLASS_DOMAIN_ALIAS, "cn", domainName);
    }

    public void remove()
        throws LocatorException
    {
        remove(OBJECT_CLASS_DOMAIN_ALIAS);
    }


    ///
    /// READ
    ///
    public void read(DirContext ctx)
        throws LocatorException
    {
        try {
            super.read(ctx);
        } catch (LocatorNameNotFoundException e) {
            // A missing entry becomes an alias-specific not-found carrying the alias name.
            throw new LocatorDomainAliasNotFoundException(domainName, e);
        }

    }

    protected void read(final Attributes attrs)
        throws NamingException
    {
        realName = readString(attrs.get(REAL_NAME_ATTR));
    }


    public synchronized void setRealName(final String realName)
        throws LocatorException
    {
        DirContext ctx = getWritableDirContext();
        try {
            // Only the real-name attribute is fetched; its values are cleared and replaced with
            // the single new one.
            Attributes attrs = ctx.getAttributes(getDN(), REAL_NAME_ATTR_ID);
            Attribute attr = attrs.get(REAL_NAME_ATTR);

            // Clear any potential values from the attribute

            attr.clear();
            attr.add(realName);
            ctx.modifyAttributes(getDN(), DirContext.REPLACE_ATTRIBUTE, attrs);

            // Cached only after the replace succeeds.
            this.realName = realName;

            if (log.logDebug()) log.debug("Set the real name [" + realName +
                                          "] on alias [" + getDN() + "].");

        } catch (NameNotFoundException e) {
            throw new LocatorDomainAliasNotFoundException(domainName, e);
        } catch (NamingException e) {
            throw new LocatorException("Failed to set real name ["
                                       + realName + "] on alias [" + getDN() + "]",
                                       e);
        } finally {
            LDAP.closeDirContext(ctx);
        }

    }


    public String getDomainName()
    {
        return(domainName);
    }


    public String getRealName()
    {
        return(realName);
    }

    /**
     * @return dn
     */
    protected String getDN()
    {
        return(dn);
    }


    /**
     * Used for cacheing.
     * @return the name of the Domain Alias
     */
    public Object getCacheID()
    {
        return(getLookupCacheID(domainName));
    }

    public static Object getLookupCacheID(final String domName)
    {
        return(domName.toLowerCase());
    }

    protected void create(final String clazz, final String id,
                          final String name)
        throws LocatorException
    {
        // Checked before any directory access, so no alias entry is made without a target.
        if(realName == null)
            throw new NullPointerException("Real name is null - cannot create.");

        DirContext ctx = getWritableDirContext();
        try {
            Attributes attrs = new BasicAttributes();
            attrs.put(OBJECT_CLASS_ATTR, clazz);
            attrs.put(id, name);
            attrs.put(REAL_NAME_ATTR, realName);
            ctx.createSubcontext(getDN(), attrs);
            // The values just written match the fields, so they count as refreshed now.
            lastRefreshedAt = System.currentTimeMillis();

            if (log.logDebug()) log.debug("Created alias [" + getDN()
                                          + "] for [" + realName + "].");
        } catch (NameAlreadyBoundException e) {
            throw new LocatorNameAlreadyBoundException("Cannot create " +
                                                       "alias ["
                                                       + getDN() + "] "
                                                       + "for [" + realName
                                                       + "] " +
                                                       "because of a name "
                                                       + "conflict.", e);
        } catch (NamingException e) {
            throw new LocatorException("Failed to create alias ["
                                       + getDN() + "] for [" +
                                       realName + "]", e);

        } finally {
            LDAP.closeDirContext(ctx);
        }
    }

    protected void remove(final String clazz)
        throws LocatorException
    {
        DirContext ctx = getWritableDirContext();
        try {
            Attributes attrs = ctx.getAttributes(getDN());
            Attribute attr = attrs.get(OBJECT_CLASS_ATTR);

            // Guards against deleting an entry that is not an alias. The IllegalArgumentException
            // is unchecked, so the NamingException catch below does not wrap it, though the
            // finally still closes the context.
            if(!contains(attr.getAll(), clazz))
            {
                throw new IllegalArgumentException("Not removing ["
                                                   + getDN()
                                                   + "] because it is not of expected "
                                                   + "type [" + clazz + "] - possibly "
                                                   + "because it is not an alias but "
                                                   + "the real record.");
            }

            ctx.destroySubcontext(getDN());

            if (log.logDebug()) log.debug("Removed alias [" + getDN()
                                          + "] for [" + realName + "].");
        } catch (NamingException e) {
            throw new LocatorException("Failed to remove alias ["
                                       + getDN() + "] for [" +
                                       realName + "].", e);
        } finally {
            LDAP.closeDirContext(ctx);
        }
    }
}
