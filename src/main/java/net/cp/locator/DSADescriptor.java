package net.cp.locator;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * Holder for data read from the LDAP datastore.
 */
public interface DSADescriptor extends Serializable {

   /** UPS service type. */
   public static final String UPS_SERVICE_TYPE = "UPS";

   /** Locator service type. */
   public static final String LOC_SERVICE_TYPE = "LOC";

   /**
    * Returns the DSA Provider URL.
    * @return the URL.
    */
   public String getURL();

   /**
    * Gets the principal to connect with this DSA.
    * @return the principal.
    */
   public String getPrincipal();

   /**
    * Gets the credentials to connect with this DSA.
    * @return the credentials.
    */
   public String getCredentials();

   /**
    * Gets the DSAs site ID.
    * @return the site ID.
    */
   public String getSiteID();

   /**
    * Gets the Map of extra information.
    * @return the Map.
    */
   public Map getExtraInfo();

   /**
    * Gets the Set of service types associated with this DSA.
    * @return the Set.
    */
   public Set getServiceTypes();

   /**
    * Gets the Set of slave DSA names associated with this DSA.
    * @return the Set - never null.
    */
   public Set getSlaveDSANames();
}
