/*
 * Holds a platform host's site, cluster and SLA, read from cn=<host>,cn=hosts,cn=ped,cn=platform
 * under the DN from super.getDN(); the three fields stay null until read fills them.
 */
package net.cp.locator;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * Class representing a host.
 **/
class Host extends Readable {
	protected static final String HOST_SITE_ATTR = "cpPEDSite"; //$NON-NLS-1$
	protected static final String HOST_CLUSTER_ATTR = "cpPEDCluster"; //$NON-NLS-1$
	protected static final String HOST_SLA_ATTR = "cpPEDSLA"; //$NON-NLS-1$

	private final String dn;

	protected final String hostName;
	protected String siteID;
	protected String cluster;
	protected String sla;

	public Host(String hostName, Environment env) {
		super(env);
		this.hostName = hostName;
		dn = "cn=" + hostName + ",cn=hosts,cn=ped,cn=platform," + super.getDN(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	protected String getDN() {
		return dn;
	}

	public Object getCacheID() {
		return getLookupCacheID(hostName);
	}

    /**
     * Case is kept, so "web1" gives "host: web1" while "Web1" gives a different key.
     */
    public static Object getLookupCacheID(String hostName) {
		return ("host: " + hostName); //$NON-NLS-1$
    }

	/**
	 * attrs.get yields null for an absent attribute, and that null is what readString receives.
	 */
	@Override
	protected void read(Attributes attrs) throws NamingException {
		siteID = readString(attrs.get(HOST_SITE_ATTR));
		cluster = readString(attrs.get(HOST_CLUSTER_ATTR));
		sla = readString(attrs.get(HOST_SLA_ATTR));
	}

	public String getHostName() {
		return hostName;
	}

	public String getSiteID() {
		return siteID;
	}

	public String getClusterID() {
		return cluster;
	}

	public String getSLA() {
		return sla;
	}
}
