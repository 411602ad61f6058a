package net.cp.locator;

import java.util.Properties;

/**
 * Used to create instances of <code>DefaultLocator</code>.
 *
 */
public class DefaultLocatorFactory extends LocatorFactory {

   /**
    * Property name of the Locator's DSA.
    */
   public final static String PROPERTY_LOCATOR_DSA =
      "net.cp.locator.DefaultLocatorFactory.locatorDSA";

   /**
    * Property name of the Locator's SITE.
    */
   public final static String PROPERTY_LOCATOR_SITE =
      "net.cp.locator.DefaultLocatorFactory.locatorSite";

   /** Page size for paged search result processing */
   public final static String PROPERTY_PAGE_SIZE =
      "net.cp.locator.DefaultLocatorFactory.pageSize";

   /**
    * Default value of the page size for paged search result processing. Can be 
    * overriden by PROPERTY_PAGE_SIZE.
    */
   public final static int PROPERTY_PAGE_SIZE_DEFAULT = 50;

   /**
    * Property name indicating whether requests should be sent to LDAP masters.
    */
   public final static String PROPERTY_READ_FROM_MASTER =
      "net.cp.locator.readfrommaster";

   /**
    * Convenience method used to get a int based property value from the
    * given Properties we also log the resultant value.
    * @param props           The properties to get data from.
    * @param propName        The property name.
    * @param defaultValue    The default value.
    * @param log             The logger to use for debug.
    * @return                The value.
    */
   private static int getIntProperty(Properties props, String propName,
                                     int defaultValue, Log log)
      {
      // containsKey looks only at the table itself, while getProperty also consults defaults. A
      // value set only in the defaults is ignored here, and defaultValue is used.
      if (props.containsKey(propName)) {
         String val = props.getProperty(propName);
         int i;
         try {
            i = Integer.parseInt(val);
            if (log.logDebug()) {
               log.debug("Got property [" + propName + "]=[" + i + "].");
            }
         } catch (NumberFormatException e) {
            // A non-numeric value falls back to the default instead of failing; for example, "abc"
            // for the page size gives 50. Any parsable int is accepted, including zero and
            // negatives.
            i = defaultValue;
            if (log.logDebug()) {
               log.debug("Expecting a number for property [" + propName
                  + "]=[" + val + "]. " + "Using the default value ["
                  + i + "].");
            }
         }
         return i;
      }
      if (log.logDebug()) {
         log.debug("Property [" + propName + "] not set. Using the "
         + "default value [" + defaultValue + "].");
      }
      return defaultValue;
   }

   /**
    * Convenience method used to get a boolean based property value from the
    * given Properties we also log the resultant value.
    * @param props           The properties to get data from.
    * @param propName        The property name.
    * @param defaultValue    The default value.
    * @param log             The logger to use for debug.
    * @return                The value.
    */
   private static boolean getBoolProperty(Properties props, String propName,
                                          boolean defaultValue, Log log) {
      if (props.containsKey(propName)) {
         String val = props.getProperty(propName);
         // True only for "true", ignoring case. Any other value, such as "yes" or an empty string,
         // gives false rather than defaultValue.
         boolean b = Boolean.parseBoolean(val);

         if (log.logDebug()) {
            log.debug("Got property [" + propName + "]=[" + b + "].");
         }
         return b;
      }
      if (log.logDebug()) {
         log.debug("Property [" + propName + "] not set. Using the "
            + "default value [" + defaultValue + "].");
         }
      return defaultValue;
   }

   /**
    * @see LocatorFactory#getInstance(Properties, Log)
    */
   public Locator getInstance(Properties props ,Log log)
      throws LocatorException {
      LDAP.initLogger(log);
      // A separate copy, so later changes to the caller's props are not seen through clonedProps.
      // putAll copies only the table entries, not props' defaults.
      Properties clonedProps = new Properties();
      clonedProps.putAll(props);

      // Defaults: page size 50, TTL polling interval 60, default TTL 1800, and reading from
      // masters off.
      Environment env = new Environment(props,
         clonedProps,
         props.getProperty(PROPERTY_LOCATOR_DSA),
         props.getProperty(PROPERTY_LOCATOR_SITE),
         getIntProperty(props,
            PROPERTY_PAGE_SIZE,
            PROPERTY_PAGE_SIZE_DEFAULT, log),
         getIntProperty(props,
            PROPERTY_TTL_POLLING_INTERVAL,
            PROPERTY_TTL_POLLING_INTERVAL_DEFAULT, log),
         getIntProperty(props,
            PROPERTY_TTL_DEFAULT,
            PROPERTY_TTL_DEFAULT_DEFAULT, log),
         getBoolProperty(props,
            PROPERTY_READ_FROM_MASTER,
            false, log),
         log);

      // The locator is created only after the schema version has been read and checked.
      LocatorSchemaVersion version = new LocatorSchemaVersion(env);
      version.read();
      version.checkVersion();

      return new DefaultLocator(env);
   }

}
