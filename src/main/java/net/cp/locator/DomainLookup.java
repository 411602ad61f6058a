/*
 * Resolves a domain SID to a domain name by searching the children of cn=domains under the parent
 * DN for an entry whose cpSID equals it. read uses a context supplied by the caller and does not
 * close it; it stores the matching entry's cn, or null when nothing matches. Instances are cached
 * under the SID itself.
 */
package net.cp.locator;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;

class DomainLookup extends Readable
    implements Cacheable
{
    // Constants
    protected static final String SID_ATTR = "cpSID";

    // Requested SID name
    protected final String sid;
    /**
     * Null until read runs, unless built from a Domain, which presets it from that domain.
     */
    protected String name;
    /**
     * Attribute taken from the matching entry as its name.
     */
    protected String lookupID = "cn";

    // dn
    private final String dn = "cn=domains," +
        super.getDN();

    public DomainLookup(String sid, Environment env)
    {
        super(env);

        this.sid = sid;
    }

    public DomainLookup(Domain domain, Environment env)
    {
        this(domain.getSID(), env);
        name = domain.getDomainName();
    }


    protected String getDN()
    {
        return(dn);
    }


    ///
    /// READ
    ///
    public void read(DirContext ctx)
        throws LocatorException
    {
        if (log.logDebug()) log.debug("Looking up sid [" + sid
                                      + "] in ["
                                      + getDN() + "].");
        try {
            // A matching-attributes search looks only one level below the DN; if several entries
            // share the SID, only the first one returned is used.
            NamingEnumeration ne = ctx.search(getDN(),
                                              new BasicAttributes(SID_ATTR, sid));
            if(ne.hasMore()) {
                SearchResult result = (SearchResult) ne.next();
                name = (String)result.getAttributes()
                    .get(lookupID).get();
            }
            else
                name = null;
            ne.close();

            lastRefreshedAt = System.currentTimeMillis();
        } catch (NameNotFoundException e) {
            throw new LocatorNameNotFoundException("Cannot lookup sid ["
                                                   + sid + "] in [" +
                                                   getDN() + "] " +
                                                   "because it does not exist.", e);
        } catch (NamingException e) {
            throw new LocatorException("Failed to lookup sid ["
                                       + sid + "] in [" +
                                       getDN() + "].", e);
        }

    }

    public String getName()
    {
        return(name);
    }

    /**
     * Used for cacheing.
     * @return the sid
     */
    public Object getCacheID()
    {
        // Unlike the name-based keys of Domain and DomainAlias, the SID is used as is, without
        // lower-casing.
        return(sid);
    }


}
