package net.cp.locator;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * Fetches time to live information which can be used by beans accessed from the
 * Locator.
 */
class TimeToLive extends Readable {
    
    protected static final String TTL_ATTR = "cpLOCTtl";
    protected static final String CACHE_ID = "Time To Live";
    
    /**
     * super.getDN() calls the parent's version, so this does not recurse into the override below.
     */
    private final String dn = "cn=domains,"+super.getDN();
    
    protected final long   pollInterval;
    protected final int    defaultTTL;
    protected long   ttl;
    
    /**
     * Create a reader for time to live information.
     * @param env the environment options.
     */
    public TimeToLive(Environment env) {
        super(env);
        // The setting is in seconds and is held in milliseconds, e.g. 60 becomes 60000.
        this.pollInterval = env.getPlatformTTLPollingInterval()*1000;
        this.defaultTTL   = env.getPlatformTTLDefault();
    }
    
    /**
     * The dn of the time to live reader.
     */
    protected String getDN() {
        return dn;
    }
    
    /* (non-Javadoc)
     * @see Readable#read(javax.naming.directory.Attributes)
     */
    protected void read(Attributes attrs) throws NamingException {
        // The attribute is in seconds. If it is absent, defaultTTL is used, and either way the
        // result is held in milliseconds, e.g. 300 becomes 300000.
        this.ttl = readInt(attrs.get(TTL_ATTR), defaultTTL)*1000;
    }
    
    /**
     * Get the current time to live value.
     * @return the time to live value (in milliseconds).
     */
    public long getTTL() throws LocatorException {
        // Re-reads the directory only after more than pollInterval milliseconds since the last
        // refresh. Otherwise the cached value is returned.
        if (System.currentTimeMillis()-getLastRefreshedAt() > pollInterval) {
            read();
            if (log.logDebug()) {
                log.debug("Refreshed TTL: ["+ttl+"] milliseconds.");
            }
        }
        return ttl;
    }
}
