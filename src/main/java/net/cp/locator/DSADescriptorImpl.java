package net.cp.locator;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Holder for data read from the LDAP datastore.
 */
class DSADescriptorImpl extends Readable implements DSADescriptor, Cacheable {

   /** "cpPEDHost" attribute name. */
   protected final static String HOST_ATTR = "cpPEDHost";

   /** "cpPEDServiceType" attribute name. */
   protected final static String SERVICE_TYPE_ATTR = "cpPEDServiceType";

   /** "cpPEDLDAPPort" attribute name. */
   protected final static String LDAP_PORT_ATTR = "cpPEDLDAPPort";

   /** "cpPEDLDAPBaseDN" attribute name. */
   protected final static String LDAP_BASE_DN_ATTR = "cpPEDLDAPBaseDN";

   /** "cpPEDLDAPPrincipal" attribute name. */
   protected final static String LDAP_PRINCIPAL_ATTR = "cpPEDLDAPPrincipal";

   /** "cpPEDLDAPPassword" attribute name. */
   protected final static String LDAP_CREDENTIALS_ATTR = "cpPEDLDAPPassword";

   /** "cpPEDLDAPMaster" attribute name. */
   protected final static String LDAP_MASTER_ATTR = "cpPEDLDAPMaster";

   /** "cpPEDLDAPNameValuePair" attribute name. */
   protected final static String LDAP_EXTRA_INFO_ATTR = "cpPEDLDAPNameValuePair";

   /** This DSA descriptor's DN. */
   private final String dn;

   /** The symbolic name of the DSA. */
   protected final String symbolicName;

   /** The Host containing this DSA. */
   protected Host host;

   /** The principal to use for authentication. */
   protected String principal;

   /** The credentials to use for authentication. */
   protected String credentials;

   /** The service types associated with this DSA. */
   protected Set serviceTypes;

   /** Extra information stored with the DSA. */
   protected Map extraInfo;

   /** The Set of slave DSA names in the same site as the master. */
   protected Set slaveDSANames;

   /** The provider URL of this DSA. */
   protected String url;

   /**
    * DSA constructor.
    * @param symbolicName The symbolic name of the DSA.
    * @param env The DSA environment.
    */
   public DSADescriptorImpl(String symbolicName, Environment env) {
      super(env);
      this.symbolicName = symbolicName;
      // For example, name "dsa1" and base DN "o=root" give
      // "cn=dsa1,cn=services,cn=ped,cn=platform,o=root". super.getDN() is the base-class DN, not
      // this override.
      dn = "cn=" + symbolicName + ",cn=services,cn=ped,cn=platform,"
         + super.getDN();
   }

   /**
    * Gets this DSA's DN.
    * @return the DN.
    */
   protected String getDN() {
      return dn;
   }

   /**
    * Used to cache this record with its DSA name.
    */
   public Object getCacheID() {
      // Must equal getLookupCacheID(symbolicName) so that a lookup by name finds the entry this
      // object was cached under; "dsa1" gives "dsa: dsa1".
      return getLookupCacheID(symbolicName);
   }

   /**
    * Get the cache key for a look up with the given DSA name.
    * @param symbolicName The symbolic name for the DSA.
    * @return the cache key.
    */
   public static Object getLookupCacheID(String symbolicName) {
      return "dsa: " + symbolicName;
   }

   /**
    * Reads this DSA from the given <code>DirContext</code>.
    * @param ctx The context to read from.
    * @throws LocatorException If problems occur reading the DSA.
    */
   public void read(DirContext ctx)
      throws LocatorException
   {
      super.read(ctx);
      try {
         Attributes attrs = ctx.getAttributes(getDN());

         // Read the slave names.
         slaveDSANames = readSlaveDSANames(ctx);

         // The host entry is read before the URL is built, because the URL uses
         // host.getHostName().
         host = new Host(readString(attrs.get(HOST_ATTR)), env);
         host.read(ctx);

         // Falls back to port 389 and an empty base DN, which gives a URL path of just "/".
         int port = readInt(attrs.get(LDAP_PORT_ATTR), 389);
         String baseDN = readString(attrs.get(LDAP_BASE_DN_ATTR), "");
         url = createLDAPProviderURL(host.getHostName(), port, baseDN);
         principal = readString(attrs.get(LDAP_PRINCIPAL_ATTR));
         credentials = readString(attrs.get(LDAP_CREDENTIALS_ATTR));
         serviceTypes = readSet(attrs.get(SERVICE_TYPE_ATTR));
         extraInfo = readMap(attrs.get(LDAP_EXTRA_INFO_ATTR));
      } catch (NamingException e) {
         throw new LocatorException("Failed to read dsa [" + symbolicName
            + "].", e);
      }
   }

   /**
    * @see DSADescriptor#getURL()
    */
   public String getURL() {
      return url;
   }

   /**
    * @see DSADescriptor#getPrincipal()
    */
   public String getPrincipal() {
      return principal;
   }

   /**
    * @see DSADescriptor#getCredentials()
    */
   public String getCredentials() {
      return credentials;
   }

   /**
    * @see DSADescriptor#getServiceTypes()
    */
   public Set getServiceTypes() {
      return serviceTypes;
   }

   /**
    * @see DSADescriptor#getExtraInfo()
    */
   public Map getExtraInfo() {
      return extraInfo;
   }

   /**
    * @see DSADescriptor#getSiteID()
    */
   public String getSiteID() {
      // host is assigned only in read(), so this and toString() need a prior successful read.
      return host.getSiteID();
   }

   /**
    * @see DSADescriptor#getSlaveDSANames()
    */
   public Set getSlaveDSANames() {
      return slaveDSANames;
   }

   /**
    * Read the slave DSA names for this DSA.  This will look for
    * DSAs with the "cpPEDLDAPMaster" attribute set to this DSA's
    * name.  Those DSAs are considered to be slaves.
    * @param ctx The <code>DirContext</code> to use to read from.
    * @return the set of slave DSA names - never null.
    * @throws LocatorException If problems occur reading data.
    */
   protected Set readSlaveDSANames(DirContext ctx)
      throws LocatorException
   {
      // The slave name set to build and return.
      Set names = new HashSet();

      SearchControls sc = new SearchControls();
      sc.setSearchScope(SearchControls.ONELEVEL_SCOPE);

      // Only get the cn.
      sc.setReturningAttributes(new String[] {"cn"});

      // For name "dsa1" this is "(cpPEDLDAPMaster=dsa1)".
      String filter = "(" + LDAP_MASTER_ATTR + "=" + symbolicName + ")";

      try {
         // Search the entries directly under the parent of this DSA's entry.
         String searchDN = getDN().substring(getDN().indexOf(',') + 1);
         LocatorNamingEnumeration ne =
            new SearchResults(ctx, searchDN, filter, sc, env.getPageSize(),
                              log);
         while (ne.hasMore()) {
            SearchResult searchResult = (SearchResult) ne.next();
            final Attributes attrs = searchResult.getAttributes();

            final Attribute attr = attrs.get("cn");
            // Only cn was requested; get() takes its first value.
            names.add(attr.get());
         }

         // An empty set when nothing matches, never null; unmodifiable, so callers of
         // getSlaveDSANames cannot change the stored set.
         return Collections.unmodifiableSet(names);
      } catch (NamingException e) {
         throw new LocatorException("Failed to get slave names for ["
            + symbolicName + "].", e);
      }
   }

   /**
    * Convenience method to convert a Set into a string.
    * @param set The set to put into a string.
    * @return a string.
    */
   private static String toString(Set set) {
      // A null set or map renders as "" so toString() still works when read() has not filled these
      // fields.
      if (set == null) {
         return "";
      }

      StringBuffer sb = new StringBuffer();
      Iterator i = set.iterator();
      while (i.hasNext()) {
         sb.append('[').append(i.next()).append("] ");
      }
      return sb.toString();
   }

   /**
    * Convenience method to convert a Map into a string.
    * @param map The map to put into a string.
    * @return a string.
    */
   private static String toString(Map map) {
      if (map == null) {
         return "";
      }

      StringBuffer sb = new StringBuffer();
      Iterator i = map.entrySet().iterator();
      while (i.hasNext()) {
         Map.Entry entry = (Map.Entry) i.next();
         sb.append('[').append(entry.getKey()).append('=').append(
            entry.getValue()).append("] ");
      }
      return sb.toString();
   }

   /**
    * Returns a string version for debugging.
    * @return a string.
    */
   public String toString() {
      return new StringBuilder()
         .append("DN: ").append(getDN()).append("\n")
         .append("URL: ").append(getURL()).append("\n")
         .append("Principal: ").append(getPrincipal()).append("\n")
         .append("Credentials: ").append(getCredentials()).append("\n")
         .append("Site ID: ").append(getSiteID()).append("\n")
         .append("Extra Info: ").append(toString(getExtraInfo())).append("\n")
         .append("Service Types: ")
         .append(toString(getServiceTypes())).append("\n")
         .append("Slave names: ")
         .append(toString(getSlaveDSANames())).append("\n")
         .toString();
   }

   /**
    * Create an LDAP provider URL. The ProviderURL is constructed using the
    * the hostname, port number and the DN.
    *
    * The DN is appended to the hostname and the port number like this
    * ldap://host.example:389/o=example.
    *
    * @param host The name of the host or the IP address of the host.
    * @param port The designated TCP port number of the LDAP server.
    * @param baseDN The base DN.
    *
    * @return The LDAP provider URL as a <code>String</code> object.
    *
    * @throws LocatorException If unable to encode the given url parts.
    */
   private String createLDAPProviderURL(String host, int port, String baseDN)
      throws LocatorException
   {
      try {
         /*
          * This will handle encoding of the host, port and baseDN.
          * Results in ldap://<host>:<port>/baseDN
          */
         URI uri = new URI("ldap", null, host, port, "/" + baseDN, null,
         null);
         return uri.toASCIIString();
      } catch (URISyntaxException e) {
         StringBuffer errorValuesSB = new StringBuffer(100);
         errorValuesSB.append("{host = ").append(host).append(", ").append(
         "port = ").append(port).append(", ").append("baseDN = ").append(
         baseDN).append("}");
         throw new LocatorException("Failed to create the ldap provider url "
            + "with the following values. " + errorValuesSB, e);
      }
   }

}
