package net.cp.locator;

import java.util.Properties;

/**
 * Factory for acquiring Locator instances. The following properties are
 * available:
 * <ul>
 * <li>net.cp.locator.ttlPollingInterval, the producer polling interval in
 * seconds
 * <li>net.cp.locator.ttlDefault, the default expiration in seconds
 * </ul>
 **/
abstract public class LocatorFactory {
	/**
	 * This system property holds the factory class name used by getInstance().
	 */
	public static final String PROPERTY_LOCATOR_FACTORY = "net.cp.locator.factory"; //$NON-NLS-1$
  public static final String PROPERTY_TTL_POLLING_INTERVAL = "net.cp.locator.ttlPollingInterval"; //$NON-NLS-1$
  /**
   * The polling interval defaults to 60 seconds.
   */
  public static final int PROPERTY_TTL_POLLING_INTERVAL_DEFAULT = 60;
  public static final String PROPERTY_TTL_DEFAULT = "net.cp.locator.ttlDefault"; //$NON-NLS-1$
  /**
   * The default expiration is 30 * 60 = 1800 seconds, or 30 minutes.
   */
  public static final int PROPERTY_TTL_DEFAULT_DEFAULT = 30 * 60;

	// reuse single instance of null logger
	public static final Log NO_LOG = new Log() {
		public boolean logError() {
			return false;
		}

		public void error(String message) {
		}

		public boolean logWarning() {
			return false;
		}

		public void warning(String message) {
		}

		public boolean logDebug() {
			return false;
		}

		public void debug(String message) {
		}

		public void debug(String message, Throwable throwable) {
		}
	};

	public abstract Locator getInstance(Properties env, Log sink)
			throws LocatorException;

	/**
	 * The class needs a public no-argument constructor and must extend LocatorFactory. Every
	 * failure, a bad cast included, is wrapped in LocatorException.
	 */
	public static LocatorFactory getInstance(String type)
			throws LocatorException {
		try {
			// instantiate
			Class clazz = Class.forName(type);
			return (LocatorFactory) clazz.newInstance();
		} catch (Exception e) {
			throw new LocatorException("Failed to create locator factory of " + //$NON-NLS-1$
					"type [" + type + "].", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public static LocatorFactory getInstance(Properties properties)
			throws LocatorException {
		String type = properties.getProperty(PROPERTY_LOCATOR_FACTORY);
		// A missing or empty value is rejected before any class loading.
		if (type == null || type.length() == 0) {
			throw new LocatorException("Required parameter [" + //$NON-NLS-1$
					PROPERTY_LOCATOR_FACTORY + "] is missing or empty."); //$NON-NLS-1$
		}
		return getInstance(type);
	}

	public static LocatorFactory getInstance() throws LocatorException {
		// The factory type is read from the JVM system properties.
		return getInstance(System.getProperties());
	}
}
