/*
 * Static helpers that open and close JNDI directory contexts from a property set, turning
 * NamingException into LocatorException that names the provider URL. All logging goes through one
 * static logger shared by every caller, silent until initLogger replaces it.
 */
package net.cp.locator;

import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Helper methods for accessing LDAP
 **/
class LDAP {
    private static Log log = LocatorFactory.NO_LOG;

    public static void initLogger(Log logger) {
        log = logger;
    }

    /**
     * Each call builds a new InitialDirContext that the caller owns and must close, as Entry does
     * through closeDirContext in finally.
     */
    public static DirContext getDirContext(Properties env)
	    throws LocatorException {
		String providerURL = env
				.getProperty(Context.PROVIDER_URL);
		try {
			DirContext ctx = new InitialDirContext(env);
            if (log.logDebug())
                log.debug("Opened dir context [" + ctx.hashCode()  //$NON-NLS-1$
                        + "] to [" + providerURL + "]."); //$NON-NLS-1$ //$NON-NLS-2$

			return ctx;
		} catch (NamingException e) {
			throw new LocatorException("Failed to connect to [" //$NON-NLS-1$
					+ providerURL + "].", e); //$NON-NLS-1$
		}
	}

	/**
	 * A null context is ignored. The provider URL is read before close, for the messages only; a
	 * failure while reading it or closing is rethrown.
	 */
	public static void closeDirContext(DirContext ctx) throws LocatorException {
		if (ctx != null) {
			String providerURL = null;

			try {
				providerURL = (String) ctx.getEnvironment().get(
						Context.PROVIDER_URL);
				ctx.close();

				if (log.logDebug())
					log.debug("Closed dir context [" + ctx.hashCode()  //$NON-NLS-1$
                            + "] to [" + providerURL + "]."); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (NamingException e) {
				throw new LocatorException("Failed to close context [" //$NON-NLS-1$
						+ providerURL + "].", e); //$NON-NLS-1$
			}
		}
	}
}
