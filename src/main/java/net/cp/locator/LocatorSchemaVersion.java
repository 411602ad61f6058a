package net.cp.locator;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * Captures the current Locator schema version.
 *
 */
class LocatorSchemaVersion extends Readable {
    
    protected static final String CP_VERSION_ATTR = "cpVersion";
    protected static final String[] CP_VERSION_ATTR_ID = { CP_VERSION_ATTR };
    
    protected static final String CACHE_ID = "Locator Schema Version";
    
    // Schema versions that are supported by this version of Locator.
    public static final Version MIN_SUPPORTED_VERSION = new Version(1, 0, 0);
    /**
     * With the largest int in the last two parts, every 1.x.y version is at or below this bound,
     * so only the first part limits the range.
     */
    public static final Version MAX_SUPPORTED_VERSION = new Version(1, Integer.MAX_VALUE, Integer.MAX_VALUE);
    
    /**
     * super.getDN() is needed here because getDN() is overridden below and would return this
     * field, which is still null while it is being initialized. The result is
     * "cn=domains,cn=cproot".
     */
    private final String dn = "cn=domains," + super.getDN();
    protected Version version = null;
    
    protected LocatorSchemaVersion(Environment env) {
        super(env);
    }
    
    protected String getDN() {
        return dn;
    }
    
    protected void read(Attributes atts) throws NamingException {
        String v = readString(atts.get(CP_VERSION_ATTR));
        // A missing attribute leaves version null, and checkVersion accepts that with a warning.
        version = (v == null)? null : new Version(v);
    }
    
    /**
     * Checks if the schema version read from the backend store is within the
     * supported range. A missing version is accepted with a warning.
     *
     * @throws UnsupportedVersionException
     *                      if the schema version is outside the supported range.
     */
    public void checkVersion() throws UnsupportedVersionException {
        if (version == null) {
            if (log.logWarning()) log.warning("Schema version not found. Accepting schema anyway.");
        } else if ((version.compareTo(MIN_SUPPORTED_VERSION) < 0) ||
                (version.compareTo(MAX_SUPPORTED_VERSION) > 0)) {
            throw new UnsupportedVersionException("Locator schema version [" + version + "] is not supported. " +
                    "Expecting version not less than than [" + MIN_SUPPORTED_VERSION + "] and not greater than [" +
                    MAX_SUPPORTED_VERSION + "].");
        } else {
            if (log.logDebug()) log.debug("Locator schema version [" + version + "] accepted.");
        }
    }
    
    public Version getVersion() {
        return version;
    }
}
