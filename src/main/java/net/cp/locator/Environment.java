/*
 * Holds one locator instance's settings, all final and set once in the constructor: a writable
 * (master) and a readable (shadow) JNDI property set, the master DSA name, site ID, page size, two
 * TTL values, a read-from-master flag and the log.
 */
package net.cp.locator;

import java.util.Properties;

/**
 * Encapsulates the context environments for readable and writable domain
 * controllers, and other locator instance confguration data.
 **/
class Environment {
	protected final Properties masterEnv;
	protected final Properties shadowEnv;
	protected final String masterDSAName;
	protected final String siteID;
	protected final int pageSize;
	protected final int platformTTLPollingInterval;
	protected final int platformTTLDefault;
	protected final boolean bReadFromMaster;
	protected final Log log;

	/**
	 * No argument is checked; nulls are stored as given.
	 */
	public Environment(Properties masterEnv, Properties shadowEnv,
			String masterDSAName, String siteID, int pageSize,
			int platformTTLPollingInterval, int platformTTLDefault,
			boolean bReadFromMaster, Log log) {
		this.masterEnv = masterEnv;
		this.shadowEnv = shadowEnv;
		this.masterDSAName = masterDSAName;
		this.siteID = siteID;
		this.pageSize = pageSize;
		this.platformTTLPollingInterval = platformTTLPollingInterval;
		this.platformTTLDefault = platformTTLDefault;
		this.bReadFromMaster = bReadFromMaster;
		this.log = log;
	}

	/**
	 * Both property sets are returned as-is, not copied, so a caller's changes reach every later
	 * user.
	 */
	public Properties getWritableEnvironment() {
		return masterEnv;
	}

	public Properties getReadableEnvironment() {
		return shadowEnv;
	}

	public String getMasterDSAName() {
		return masterDSAName;
	}

	public String getSiteID() {
		return siteID;
	}

	public int getPageSize() {
		return pageSize;
	}

	public int getPlatformTTLPollingInterval() {
		return platformTTLPollingInterval;
	}

	public int getPlatformTTLDefault() {
		return platformTTLDefault;
	}

	public boolean isReadFromMaster() {
		return bReadFromMaster;
	}

	public Log getLog() {
		return log;
	}
}
