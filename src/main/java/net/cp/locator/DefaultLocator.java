/*
 * Implements locator operations over an LDAP directory: creating, removing, renaming and querying
 * domains, user and group entries and their aliases, plus service strings, bundles, SID lookups
 * and listings. Most methods resolve names through getDomain and getEntry, which take records from
 * the shared cache, re-read them once their time to live passes, load missing ones from a readable
 * directory context and follow aliases to the real record. Changes go through the record objects,
 * and the cache is then updated so later lookups see new names, aliases and SIDs. The constructor
 * may point reads at a slave DSA; SID lookups that miss there retry on the writable context.
 */
package net.cp.locator;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * The default locator implementation.
 *<br>
 *<font color="#400000">
 * This class is not part of the public Locator API.
 *</font>
 */
class DefaultLocator implements Locator {

  /**
   * Supplies the log, the time to live, the page size and the readable and writable JNDI property
   * sets; the constructor may overwrite the readable properties with a slave DSA's connection
   * details.
   */
  protected final Environment env;
  protected final Log log;
  /**
   * Read by refresh() on every cache hit to decide whether a record is stale and must be re-read
   * from the directory.
   */
  protected final TimeToLive ttl;
  /**
   * A single platform record kept for the life of this locator and refreshed lazily by
   * getPlatform() rather than held in the cache.
   */
  protected final Platform platform;
  /**
   * Shared by every lookup. Records are stored under the lookup IDs their classes compute, and
   * DomainLookup and EntryLookup objects are fetched back with the SID string as the key.
   */
  protected final Cache cache;

  ////////////////////////////////////////////////////////////////
  // Constructor and Shutdown
  ////////////////////////////////////////////////////////////////

  protected DefaultLocator(Environment env) throws LocatorException {
    this.env = env;
    this.log = env.getLog();
    this.ttl = new TimeToLive(env);
    this.platform = new Platform(env);
    // All fields must be assigned before the slave lookup below, because getSlaveDSA reaches
    // getDSA, which uses the cache, the time to live and the log.
    this.cache = new Cache(log);

    /////////////////////////
    // Unless reads must go to the master, point the readable environment at a slave DSA.
    /////////////////////////

    if (!env.isReadFromMaster()) {

      // Returns null when no master DSA is named, in which case the readable properties are left
      // as they are. It may also return the master itself when the master has no slaves.
      DSADescriptor slaveDSA = getSlaveDSA(env.getMasterDSAName(), env.getSiteID());

      if (slaveDSA != null) {
        // The chosen DSA's URL, principal and credentials replace the corresponding values in the
        // readable property set, which getReadableDirContext passes to LDAP.getDirContext.
        Properties props = env.getReadableEnvironment();
        props.setProperty(Context.PROVIDER_URL, slaveDSA.getURL());
        props.setProperty(Context.SECURITY_PRINCIPAL, slaveDSA.getPrincipal());
        props.setProperty(Context.SECURITY_CREDENTIALS, slaveDSA.getCredentials());
      }
    }
  }

  public void shutdown() throws LocatorException {
    // Only the cache needs closing; every directory context this class opens is closed in a
    // finally block before its method returns.
    cache.shutdown();
  }

  ////////////////////////////////////////////////////////////////
  // Create
  ////////////////////////////////////////////////////////////////

  public String createDomain(String domainName) throws LocatorException {
    // The domain record is created in the directory first, so its SID exists before the SID lookup
    // is cached below.
    Domain domain = new Domain(domainName, env);
    domain.create();
    cache.put(domain);

    String sid = domain.getSID();
    // Caching the lookup lets getDomainBySID, which reads the cache with the SID as key, answer
    // for a new domain without a directory read.
    cache.put(new DomainLookup(domain, env));

    return sid;
  }

  public void createDomainAlias(String domainName, String aliasName) throws LocatorException {
    // getDomain follows aliases, so an alias requested on an alias name is attached to the real
    // domain and records the real domain name.
    Domain domain = getDomain(domainName);
    DomainAlias alias = new DomainAlias(domain.getDomainName(), aliasName, env);
    alias.create();
    domain.addAlias(aliasName);
    cache.put(alias);
  }

  public String createUser(String userName, String domainName) throws LocatorException {
    // Normalising to the real domain name lets callers pass a domain alias; the entry is always
    // created under the real domain.
    domainName = getDomain(domainName).getDomainName();
    Entry user = new Entry(Entry.OBJECT_CLASS_USER, userName, domainName, env);
    user.create();
    cache.put(user);

    String sid = user.getSID();
    // Cached under the SID so getEntryBySID finds the new user without searching.
    cache.put(new EntryLookup(user, env));

    return sid;
  }

  public String createGroup(String groupName, String domainName) throws LocatorException {
    domainName = getDomain(domainName).getDomainName();
    Entry group = new Entry(Entry.OBJECT_CLASS_GROUP, groupName, domainName, env);
    group.create();
    cache.put(group);

    String sid = group.getSID();
    cache.put(new EntryLookup(group, env));

    return sid;
  }

  /**
   * Bare alias names create an alias in the entry's own domain. Names of the form user@domain
   * create the alias in another domain.
   */
  public void createEntryAlias(String entryName, String domainName, String aliasName) throws LocatorException {
    domainName = getDomain(domainName).getDomainName();
    Entry entry = getEntry(entryName, domainName);

    if (aliasName.contains("@")) {
      StringTokenizer st = new StringTokenizer(aliasName,"@");
      if (st.countTokens() == 2) {
        String aliasUsername = st.nextToken();
        String aliasDomain = getDomain(st.nextToken()).getDomainName();

        String realName = entry.getEntryName() + "@" + domainName;
        EntryAlias alias = new EntryAlias(realName, aliasUsername, aliasDomain, env);
        alias.create();
        // The entry keeps the full "user@domain" form here but only the bare name in the other
        // branch; the remove and rename loops tell cross-domain aliases apart by the "@" in these
        // stored names.
        entry.addAlias(aliasName);
        cache.put(alias);
      }
    }
    else {
      EntryAlias alias = new EntryAlias(entry.getEntryName(), aliasName, domainName, env);
      alias.create();
      entry.addAlias(aliasName);
      cache.put(alias);
    }
  }

  ////////////////////////////////////////////////////////////////
  // Remove
  ////////////////////////////////////////////////////////////////

  public void removeDomain(String domainName) throws LocatorException {
    // The domain's alias set is read from the in-memory record, so it is still usable after the
    // directory entry has been removed.
    Domain domain = getDomain(domainName);
    domain.remove();

    // The SID lookup is evicted by fetching it from the cache with the SID as key; it must go
    // before the record, while the domain's SID is still at hand.
    cache.remove(cache.get(domain.getSID()));
    cache.remove(domain);

    Iterator i = domain.getAliases().iterator();
    while (i.hasNext()) {
      // Each alias is removed from the directory and from the cache, so none is left pointing at
      // the deleted domain.
      DomainAlias alias = getDomainAlias((String)i.next());
      alias.remove();
      cache.remove(alias);
    }
  }

  public void removeDomainAlias(String domainName) throws LocatorException {
    // Both records are fetched before anything is removed. getDomain on the alias name resolves
    // through the alias to the real domain, which could no longer happen once the alias is gone.
    DomainAlias alias = getDomainAlias(domainName);
    Domain domain = getDomain(domainName);

    alias.remove();
    cache.remove(alias);
    // The name is dropped from the real domain's alias set so later removals and renames of that
    // domain skip it.
    domain.removeAlias(domainName);
  }

  public void removeEntry(String entryName, String domainName) throws LocatorException {
    Entry entry = getEntry(entryName, domainName);
    entry.remove();
    // The record and its SID lookup are both evicted, so neither name nor SID resolves from the
    // cache afterwards.
    cache.remove(entry);

    cache.remove(cache.get(entry.getSID()));

    Iterator i = entry.getAliases().iterator();
    while (i.hasNext()) {
      // Aliases stored in "user@domain" form are split by getEntryAlias and looked up in their own
      // domain; bare names are looked up in domainName.
      EntryAlias alias = getEntryAlias((String)i.next(), domainName);
      alias.remove();

      cache.remove(alias);
    }
  }

  /**
   * A name containing "@" is treated as a cross-domain alias and looked up in the domain after the
   * "@"; a bare name is looked up in domainName.
   */
  public void removeEntryAlias(String entryName, String domainName) throws LocatorException {

    if (entryName.contains("@")) {
      StringTokenizer st = new StringTokenizer(entryName,"@");
      if (st.countTokens() == 2) {
        String aliasUsername = st.nextToken();
        String aliasDomain = getDomain(st.nextToken()).getDomainName();

        EntryAlias alias = getEntryAlias(aliasUsername, aliasDomain);
        // getEntry on the alias name resolves through the alias to the real entry, so it must run
        // before alias.remove().
        Entry entry = getEntry(aliasUsername, aliasDomain);

        alias.remove();
        cache.remove(alias);
        // The full original name, "@" included, is removed from the entry's set, matching the form
        // createEntryAlias stored.
        entry.removeAlias(entryName);
      }
    }
    else {
      EntryAlias alias = getEntryAlias(entryName, domainName);
      Entry entry = getEntry(entryName, domainName);

      alias.remove();
      cache.remove(alias);
      entry.removeAlias(entryName);
    }
  }

  ////////////////////////////////////////////////////////////////
  // Rename
  ////////////////////////////////////////////////////////////////

  public void renameDomain(String domainName, String newName) throws LocatorException {
    Domain domain = getDomain(domainName);
    // Evicted before renaming because the cache key is derived from the name; after rename the old
    // key could no longer be computed from this record.
    cache.remove(domain);

    // The SID lookup holds the old name, so it is replaced with a fresh one built after the
    // rename.
    cache.remove(cache.get(domain.getSID()));

    domain.rename(newName);
    cache.put(domain);
    cache.put(new DomainLookup(domain, env));

    Iterator i = domain.getAliases().iterator();
    while (i.hasNext()) {
      DomainAlias alias = getDomainAlias((String)i.next());
      // Alias records are updated to point at the new real name; their own names and cache keys
      // stay unchanged.
      alias.setRealName(newName);
    }
  }

  public void renameEntry(String entryName, String domainName, String newName) throws LocatorException {
    Entry entry = getEntry(entryName, domainName);
    cache.remove(entry);

    // Same ordering as renameDomain: evict under the old keys, rename, then re-cache under the new
    // name together with a new SID lookup.
    cache.remove(cache.get(entry.getSID()));

    entry.rename(newName);
    cache.put(entry);
    cache.put(new EntryLookup(entry, env));

    Iterator i = entry.getAliases().iterator();
    while (i.hasNext()) {
      EntryAlias alias = getEntryAlias((String)i.next(), domainName);
      alias.setRealName(newName + "@" + entry.getDomainName());
    }
  }

  public void renameEntry(String entryName, String domainName, String newName, String newDomain) throws LocatorException {

    Entry entry = getEntry(entryName, domainName);
    cache.remove(entry);

    cache.remove(cache.get(entry.getSID()));

    // After this call the entry lives in newDomain, which moveEntryAlias depends on when it looks
    // up the entry there.
    entry.rename(newName, newDomain);

    cache.put(entry);
    cache.put(new EntryLookup(entry, env));

    Iterator i = entry.getAliases().iterator();
    while (i.hasNext()) {
      String aliasName = (String)i.next();
      EntryAlias alias = null;
      String aliasUsername = null;
      String aliasDomain = null;

      // Only an alias with exactly two "@"-separated parts gets a username and a resolved domain;
      // otherwise both stay null and the whole name is used against domainName.
      if (aliasName.contains("@")) {
        StringTokenizer st = new StringTokenizer(aliasName,"@");
        if (st.countTokens() == 2) {
          aliasUsername = st.nextToken();
          aliasDomain = getDomain(st.nextToken()).getDomainName();
        }
      }

      if (!domainName.equalsIgnoreCase(newDomain)) {

        // Bare aliases live in the entry's domain, and so do cross-domain ones whose domain equals
        // the old domain; both must follow the entry into the new domain.
        if (!aliasName.contains("@") ||
          (aliasDomain != null && aliasDomain.equalsIgnoreCase(domainName))) {

          // the domain has changed, recreating alias structure
          moveEntryAlias(entry, domainName, aliasName, aliasUsername, newDomain);
          // After the move the alias exists under its username in newDomain, so it is fetched from
          // there.
          alias = getEntryAlias(aliasUsername != null ? aliasUsername : aliasName, newDomain);
        }
        else {
          // The alias is in a third domain that is not changing, so it is fetched where it already
          // is.
          alias = getEntryAlias(aliasUsername != null ? aliasUsername : aliasName,
                                aliasDomain != null ? aliasDomain : domainName);
        }
       }
       else {
        // The domain is unchanged, so every alias stays where it is and only its real name is
        // updated below.
        alias = getEntryAlias(aliasUsername != null ? aliasUsername : aliasName,
                              aliasDomain != null ? aliasDomain : domainName);
       }

      // Every alias, moved or not, is pointed at the entry's new name and domain.
      String realName = newName + "@" + newDomain;
      alias.setRealName(realName);
    }
  }

  /**
   * Requires the entry to have already been moved into newDomainName, because it is looked up
   * there. The old alias is removed from oldDomainName and recreated under newDomainName.
   */
  public void moveEntryAlias(Entry realEntry,String oldDomainName,String aliasName,
    String aliasUsername, String newDomainName) throws LocatorException {

    String realEntryName = realEntry.getEntryName();

    // The alias is fetched with its stored name, so a "user@domain" form is parsed by
    // getEntryAlias and a bare one is looked up in oldDomainName.
    EntryAlias alias = getEntryAlias(aliasName, oldDomainName);
    Entry entry = getEntry(realEntryName, newDomainName);

    alias.remove();
    cache.remove(alias);
    entry.removeAlias(aliasName);

    // Bare aliases have no separate username, so the whole alias name serves as the username.
    if (aliasUsername == null) aliasUsername = aliasName;

    EntryAlias newAlias = new EntryAlias(realEntryName, aliasUsername, newDomainName, env);
    newAlias.create();

    String newAliasName = null;
    if (aliasName.contains("@")) {
      newAliasName = aliasUsername + "@" + newDomainName;
    }
    else {
      newAliasName = aliasUsername;
    }

    entry.addAlias(newAliasName);
    cache.put(newAlias);
  }

  ////////////////////////////////////////////////////////////////
  // Describe
  ////////////////////////////////////////////////////////////////

  public boolean isDomainDisabled(String domainName) throws LocatorException {
    // getDomain follows aliases, so passing an alias reports the state of the real domain.
    return getDomain(domainName).isDisabled();
  }

  public void disableDomain(String domainName) throws LocatorException {
    getDomain(domainName).setDisabled(true);
  }

  public void enableDomain(String domainName) throws LocatorException {
    getDomain(domainName).setDisabled(false);
  }

  public Set getDomainAliases(String domainName) throws LocatorException {
    return getDomain(domainName).getAliases();
  }

  public Set getEntryAliases(String entryName, String domainName) throws LocatorException {
    return getEntry(entryName, domainName).getAliases();
  }

  public String getRealDomain(String domainName) throws LocatorException {
    return getDomain(domainName).getDomainName();
  }

  /**
   * Passing an alias name returns the real entry's name, because getEntry follows aliases.
   */
  public String getRealEntry(String entryName, String domainName) throws LocatorException {
    return getEntry(entryName, domainName).getEntryName();
  }

  public String getRealEntryName(String entryName, String domainName) throws LocatorException {
    return getEntry(entryName, domainName).getEntryName();
  }

  public String getRealEntryDomainName(String entryName, String domainName) throws LocatorException {
    return getEntry(entryName, domainName).getDomainName();
  }

  ////////////////////////////////////////////////////////////////
  // SID
  ////////////////////////////////////////////////////////////////

  public String getDomainSID(String domainName) throws LocatorException {
    return getDomain(domainName).getSID();
  }

  public String getEntrySID(String entryName, String domainName) throws LocatorException {
    return getEntry(entryName, domainName).getSID();
  }

  public String getDomainBySID(String sid) throws LocatorException {
    // The cache is keyed by the SID itself here; a hit returns its name without touching the
    // directory.
    DomainLookup lookup = (DomainLookup)cache.get(sid);
    if (lookup == null) {
      lookup = new DomainLookup(sid, env);
      DirContext ctx = getReadableDirContext();
      try {
        // A slave DSA may not yet hold a newly created domain, so a miss there is retried on the
        // writable context.
        lookup.read(ctx);
      }
      catch (LocatorNameNotFoundException e) {
        if (log.logWarning()) log.warning("Searching for [" + sid + "] in master.");
        // The readable context is closed before ctx is reassigned, because the finally block can
        // only close the context ctx holds at that point.
        LDAP.closeDirContext(ctx);
        ctx = getWritableDirContext();
        lookup.read(ctx);
      }
      finally {
        LDAP.closeDirContext(ctx);
      }

      // Only resolved names are cached, so a SID with no match is queried again on the next call.
      if (lookup.getName() != null) {
        cache.put(lookup);
      }
    }
    return lookup.getName();
  }

  public String getEntryBySID(String sid, String domainName) throws LocatorException {
    // The cache is checked by SID alone, before the domain name is resolved, so a cached hit costs
    // no domain lookup.
    EntryLookup lookup = (EntryLookup)cache.get(sid);
    if (lookup == null) {
      // The real domain name is needed to build the lookup, so domain aliases are resolved first.
      domainName = getDomain(domainName).getDomainName();
      lookup = new EntryLookup(domainName, sid, env);
      DirContext ctx = getReadableDirContext();
      try {
        lookup.read(ctx);
      }
      catch (LocatorNameNotFoundException e) {
        if (log.logWarning()) log.warning("Searching for [" + sid + "@" + domainName + "] in master.");
        LDAP.closeDirContext(ctx);
        ctx = getWritableDirContext();
        // Same fallback as getDomainBySID: a miss on the readable side is retried against the
        // writable context.
        lookup.read(ctx);
      }
      finally {
        LDAP.closeDirContext(ctx);
      }

      if (lookup.getName() != null) {
        cache.put(lookup);
      }
    }
    return lookup.getName();
  }

  public int getDomainType(String domainName) throws LocatorException {
    Domain domain = getDomain(domainName);
    // The name is compared with the resolved real name, ignoring case. For example, "Example.com"
    // resolving to "example.com" gives ENTRY_TYPE_DOMAIN, while "alias.com" resolving to
    // "example.com" gives ENTRY_TYPE_DOMAIN_ALIAS.
    return (domain.getDomainName().equalsIgnoreCase(domainName)?ENTRY_TYPE_DOMAIN:ENTRY_TYPE_DOMAIN_ALIAS);
  }

  public int getEntryType(String entryName, String domainName) throws LocatorException {
    // getEntry runs first; when it had to read through an alias from the directory, it caches that
    // alias. The check below finds it only if an EntryAlias is cached under the key computed for
    // this name and the resolved domain.
    Entry entry = getEntry(entryName, domainName);
    Cacheable c = cache.get(EntryAlias.getLookupCacheID(entryName, getDomain(domainName).getDomainName()));
    if (c != null && (c instanceof EntryAlias)) {
      return ENTRY_TYPE_USER_ALIAS;
    }
    return entry.getType();
  }

  ////////////////////////////////////////////////////////////////
  // Service Strings
  ////////////////////////////////////////////////////////////////

  public String setDomainServiceString(String domainName, String serviceName, String stringValue) throws LocatorException {
    return getDomain(domainName).setServiceString(serviceName, stringValue);
  }

  public String setEntryServiceString(String entryName, String domainName, String serviceName, String stringValue) throws LocatorException {
    return getEntry(entryName, domainName).setServiceString(serviceName, stringValue);
  }

  public String getEntryBundle(String entryName, String domainName, boolean refreshCache) throws LocatorException {
    Entry entry = getEntry(entryName, domainName);
    // A true flag forces a directory read even if the time to live has not yet passed.
    if (refreshCache) entry.read();
    return entry.getBundle();
  }

  public void setEntryBundle(String entryName, String domainName, String bundle) throws LocatorException {
    getEntry(entryName, domainName).setBundle(bundle);
  }

  public void setDomainPreferredBundles(String domainName, String preferredBundles) throws LocatorException {
    Domain domain = getDomain(domainName);
    domain.setPreferredBundles(preferredBundles);
  }

  public String getDomainPreferredBundles(String domainName, boolean refreshCache) throws LocatorException {
    Domain domain = getDomain(domainName);
    // With refreshCache false the value can be up to one time to live old.
    if (refreshCache)  domain.read();

    String value = domain.getPreferredBundles();
    if (value == null && log.logDebug()) {
      log.debug("Non-existant preferred bundle string requested from [" + domain + "].");
    }
    return value;
  }

  public void addDomainBundle(String domainName, String bundle) throws LocatorException {
    Domain domain = getDomain(domainName);
    domain.addBundle(bundle);
  }

  public void removeDomainBundle(String domainName, String bundleName) throws LocatorException {
    Domain domain = getDomain(domainName);
    domain.removeBundle(bundleName);
  }

  public Map getDomainBundleList(String domainName, boolean refreshCache) throws LocatorException {
    Domain domain = getDomain(domainName);
    if (refreshCache)  domain.read();

    Map value = domain.getBundleList();
    if (value == null && log.logDebug()) {
      log.debug("Non-existant bundle list map requested from [" + domain + "].");
    }
    return value;
  }

  public String getDomainServiceString(String domainName, String serviceName) throws LocatorException {
    Domain domain = getDomain(domainName);

    // A missing key triggers one re-read, so a value added by another writer becomes visible
    // before the time to live runs out; if it is still absent, null is returned.
    String value = (String)domain.getServiceStrings().get(serviceName);
    if (value == null) {
      if (log.logDebug()) {
        log.debug("Non-existant service string [" + serviceName + "] requested from [" + domain + "]. Re-reading.");
      }
      domain.read();
      value = (String)domain.getServiceStrings().get(serviceName);
    }
    return value;
  }

  public String getEntryServiceString(String entryName, String domainName, String serviceName) throws LocatorException {
    // This throws an unchecked IllegalStateException rather than a LocatorException, so callers
    // that catch only LocatorException will not handle it.
    if (getDomain(domainName).isDisabled()) {
      throw new IllegalStateException(new StringBuilder()
        .append("Cannot get the service string [").append(serviceName)
        .append("] for [").append(entryName).append("] because the domain ")
        .append("[").append(domainName).append("] is disabled.")
      .toString());
    }

    Entry entry = getEntry(entryName, domainName);

    String value = (String)entry.getServiceStrings().get(serviceName);
    if (value == null) {
      if (log.logDebug()) {
        log.debug("Non-existant service string [" + serviceName + "] requested from [" + entry + "]. Re-reading.");
      }
      // The same single re-read on a miss is applied as for domain service strings.
      entry.read();
      value = (String)entry.getServiceStrings().get(serviceName);
    }
    return value;
  }

  public String removeDomainServiceString(String domainName, String serviceName) throws LocatorException {
    return getDomain(domainName).removeServiceString(serviceName);
  }

  public String removeEntryServiceString(String entryName, String domainName, String serviceName) throws LocatorException {
    return getEntry(entryName, domainName).removeServiceString(serviceName);
  }

  public Map getDomainServiceStrings(String domainName) throws LocatorException {
    return getDomain(domainName).getServiceStrings();
  }

  public Map getEntryServiceStrings(String entryName, String domainName) throws LocatorException {
    return getEntry(entryName, domainName).getServiceStrings();
  }

  ////////////////////////////////////////////////////////////////
  // List
  ////////////////////////////////////////////////////////////////

  public LocatorNamingEnumeration listDomains(String filter) throws LocatorException {
    DirContext ctx = getReadableDirContext();
    try {
      // The listing runs one level under the domains container and yields each child's "cn" value.
      return list(ctx, "cn=domains,cn=cproot", filter, new String[] { "cn" }, "cn");
    }
    finally {
      LDAP.closeDirContext(ctx);
    }
  }

  public LocatorNamingEnumeration listEntries(String filter, String domainName) throws LocatorException {
    DirContext ctx = getReadableDirContext();
    try {
      // The real domain name is used in the DN, so listing through an alias lists the real
      // domain's users.
      domainName = getDomain(domainName).getDomainName();
      String dn = "cn=users,cn=" + domainName + ",cn=domains,cn=cproot";

      return list(ctx, dn, filter, new String[] { "uid" }, "uid");
    }
    finally {
      LDAP.closeDirContext(ctx);
    }
  }

  /**
   * The search controls below are built once and reused by every hasEntries call. They stop after
   * one match, return no objects and search only the direct children of the users container, which
   * makes the search a cheap existence check.
   */
  private final static String checkForEntriesSearchFilter = "(objectClass=CpSecurityPrincipal)";
  private final static SearchControls checkForEntriesSearchControl = new SearchControls();
  static {
    checkForEntriesSearchControl.setCountLimit(1);
    checkForEntriesSearchControl.setReturningObjFlag(false);
    checkForEntriesSearchControl.setSearchScope(SearchControls.ONELEVEL_SCOPE);
  }

  public boolean hasEntries(String domainName) throws LocatorException {
    domainName = getDomain(domainName).getDomainName();

    String dn = "cn=users,cn=" + domainName + ",cn=domains,cn=cproot";

    DirContext ctx = getReadableDirContext();
    try {
      // One result is enough to answer true; an empty users container answers false.
      NamingEnumeration ne = ctx.search(dn, checkForEntriesSearchFilter, checkForEntriesSearchControl);
      boolean ret = ne.hasMore();
      ne.close();
      return ret;
    }
    catch (NameNotFoundException e) {
      // A missing users container is reported as a missing domain, not as a general failure.
      throw new LocatorDomainNotFoundException(domainName, e);
    }
    catch (NamingException e) {
      throw new LocatorException("Failed to check for entries in [" + dn + "].", e);
    }
    finally {
      LDAP.closeDirContext(ctx);
    }
  }

  ////////////////////////////////////////////////////////////////
  // Platform
  ////////////////////////////////////////////////////////////////

  public String setPlatformServiceString(String serviceName, String stringValue) throws LocatorException {
    return getPlatform().setServiceString(serviceName, stringValue);
  }

  public String getPlatformServiceString(String serviceName) throws LocatorException {
    // The record is fetched through getPlatform so a stale platform record is re-read before the
    // key is looked up.
    Platform platform = getPlatform();

    String value = (String)platform.getServiceStrings().get(serviceName);
    if (value == null) {
      if (log.logDebug()) {
        log.debug("Non-existant service string [" + serviceName + "] requested from ["+ platform + "]. Re-reading.");
      }
      platform.read();
      value = (String)platform.getServiceStrings().get(serviceName);
    }

    return value;
  }

  public String removePlatformServiceString(String serviceName) throws LocatorException {
    return getPlatform().removeServiceString(serviceName);
  }

  public Map getPlatformServiceStrings() throws LocatorException {
    return getPlatform().getServiceStrings();
  }

  ////////////////////////////////////////////////////////////////
  // DSADescriptor
  ////////////////////////////////////////////////////////////////

  public DSADescriptor getDSA(String symbolicName) throws LocatorException {
    // A descriptor missing from the cache is read from the directory and cached; a cached one is
    // re-read only once its time to live has passed.
    DSADescriptorImpl dsa = (DSADescriptorImpl)cache.get(DSADescriptorImpl.getLookupCacheID(symbolicName));

    if (dsa == null) {
      dsa = new DSADescriptorImpl(symbolicName, env);
      dsa.read();
      cache.put(dsa);
    }
    else {
      refresh(dsa);
    }
    return dsa;
  }

  ////////////////////////////////////////////////////////////////
  // Cache Management
  ////////////////////////////////////////////////////////////////

  public void clearCache() {
    cache.clear();
  }

  ////////////////////////////////////////////////////////////////
  // Helpers
  ////////////////////////////////////////////////////////////////

  private LocatorNamingEnumeration list(DirContext ctx, String dn, String filter, String[] returnAttrArray, final String returnAttr) throws LocatorException {
    // Only the attribute named in returnAttr is requested, and returnAttr is what each result is
    // reduced to.
    SearchControls sc = new SearchControls();
    sc.setSearchScope(SearchControls.ONELEVEL_SCOPE);
    sc.setReturningAttributes(returnAttrArray);

    return new SearchResults(ctx, dn, filter, sc, env.getPageSize(), log) {
      protected Object processResult(Object result) throws LocatorException {
        try {
          SearchResult searchResult = (SearchResult)result;
          Attributes attrs = searchResult.getAttributes();
          // attr.get() returns a single value, so only one value of a multi-valued attribute is
          // listed.
          Attribute attr = attrs.get(returnAttr);
          if (attr != null) {
            return attr.get();
          }
          else {
            if (log.logWarning()) {
              log.warning(new StringBuilder()
                .append("While searching in [").append(dn).append("] for ")
                .append("[").append(this.filter).append("], found an element ")
                .append("[").append(searchResult.getName()).append("] that does not ")
                .append("have the expected listing attribute ")
                .append("[").append(returnAttr).append("]. Returning null.")
              .toString());
            }
            // Results that lack the attribute show up as null elements in the enumeration rather
            // than being skipped.
            return null;
          }
        } catch (NamingException e) {
          throw new LocatorException("Failed to parse next search result [" + result + "].", e);
        }
      }
    };
  }

  private void refresh(Readable readable) throws LocatorException {
    long ttl = this.ttl.getTTL();
    long last = readable.getLastRefreshedAt();
    long now = System.currentTimeMillis();
    // For example, last = 1000, ttl = 500 and now = 1600 gives stale = 100, so the record is
    // re-read. With now = 1400, stale is -100 and nothing happens. A record exactly at the limit
    // (stale = 0) is still served.
    long stale = now - (last + ttl);
    if (stale > 0) {
      if (log.logDebug()) {
        log.debug("Refreshing [" + readable + "]. Stale by [" + stale + "] ms.");
      }
      readable.read();
    }
  }

  private Platform getPlatform() throws LocatorException {
    refresh(platform);
    return platform;
  }

  private Domain getDomain(String domainName) throws LocatorException {
    // The same key can hold either a real Domain or a DomainAlias, so the type of the cached
    // record decides how it is handled.
    Readable record = (Readable)cache.get(Domain.getLookupCacheID(domainName));

    if (record != null) {
      refresh(record);

      if (record instanceof Domain) {
        return (Domain)record;
      }
      else if (record instanceof DomainAlias) {
        DomainAlias alias = (DomainAlias)record;
        // The alias is resolved by recursion on its real name, which also refreshes and caches the
        // real domain.
        return getDomain(alias.getRealName());
      }
      else {
        throw new IllegalStateException(new StringBuilder()
          .append("Invalid domain [").append(domainName)
          .append("] record type ").append("[").append(record.getClass().getName())
          .append("].")
        .toString());
      }
    }

    // not in cache... resolve from LDAP

    Domain domain = new Domain(domainName, env);
    DirContext ctx = getReadableDirContext();
    try {
      // Domain.read signals that the name belongs to an alias by throwing IllegalStateException;
      // the catch block reads the alias and then the real domain on the same open context.
      domain.read(ctx);
    }
    catch (IllegalStateException e) {
      // we got into a read of an alias! Re-init domain name to be the real domain
      // from the alias and force an actual read on the real domain.
      DomainAlias alias = new DomainAlias(domainName, env);
      alias.read(ctx);
      // The alias is cached so the next getDomain call on this name resolves through the cache-hit
      // branch above.
      cache.put(alias);

      domain = new Domain(alias.getRealName(), env);
      domain.read(ctx); // really read this time
    }
    finally {
      LDAP.closeDirContext(ctx);
    }
    // On the alias path this caches the real domain, so both the alias name and the real name then
    // resolve from the cache.
    cache.put(domain);

    return domain;
  }

  private DomainAlias getDomainAlias(String domainName) throws LocatorException {
    Cacheable c = cache.get(DomainAlias.getLookupCacheID(domainName));

    if (c == null) {
      DomainAlias alias = new DomainAlias(domainName, env);
      alias.read();
      cache.put(alias);
      return alias;
    }

    if (c instanceof DomainAlias) {
      DomainAlias alias = (DomainAlias)c;
      refresh(alias);
      return alias;
    }

    // Reached when something other than a DomainAlias is cached under that key, such as a real
    // domain.
    throw new IllegalArgumentException("Not a domain alias [" + domainName + "].");
  }

  private Entry getEntry(String entryName, String domainName) throws LocatorException {
    // Entries are always looked up under the real domain name, so domain aliases cannot create a
    // second cache key for the same entry.
    domainName = getDomain(domainName).getDomainName();
    Readable record = (Readable)cache.get(Entry.getLookupCacheID(entryName, domainName));

    if (record != null) {
      refresh(record);

      if (record instanceof Entry) {
        return (Entry)record;
      }
      else if (record instanceof EntryAlias) {
        EntryAlias alias = (EntryAlias)record;
        // Cross-domain aliases are followed using the alias's own real name and domain, not the
        // domain passed in.
        return getEntry(alias.getRealName(), alias.getDomainName());
      }
      else {
        throw new IllegalStateException(new StringBuilder()
          .append("Invalid entry [").append(entryName).append("@").append(domainName)
          .append("] record type ").append("[").append(record.getClass().getName())
          .append("].")
        .toString());
      }
    }

    // not in cache... resolve from LDAP

    Entry entry = new Entry(entryName, domainName, env);
    DirContext ctx = getReadableDirContext();
    try {
      entry.read(ctx);
    }
    catch (IllegalStateException e) { // we got into a read of an alias! Re-init entry name to be the real entry from the alias to force an actual read
      // An entry alias can be named as "user@domain", so the name is split to read the alias from
      // its own domain.
      ParsedAlias p = new ParsedAlias(entryName, domainName);
      domainName = p.getParsedDomain();
      entryName = p.getParsedUser();

      EntryAlias alias = new EntryAlias(entryName, domainName, env);
      alias.read(ctx);
      cache.put(alias);

      // The real entry is read in the alias's domain on the still-open context before the finally
      // block closes it.
      entry = new Entry(alias.getRealName(), domainName, env);
      entry.read(ctx); // really read this time
    }
    finally {
      LDAP.closeDirContext(ctx);
    }
    cache.put(entry);

    return entry;
  }

  private EntryAlias getEntryAlias(String entryName, String domainName) throws LocatorException {

    domainName = getDomain(domainName).getDomainName();
    ParsedAlias p = new ParsedAlias(entryName, domainName);

    domainName = p.getParsedDomain();
    entryName = p.getParsedUser();

    Cacheable c = cache.get(EntryAlias.getLookupCacheID(entryName, domainName));

    if (c == null) {
      EntryAlias alias = new EntryAlias(entryName, domainName, env);
      alias.read();
      cache.put(alias);
      return alias;
    }

    if (c instanceof EntryAlias) {
      EntryAlias alias = (EntryAlias)c;
      refresh(alias);
      return alias;
    }

    // Reached when a real entry, not an alias, is cached under that key.
    throw new IllegalArgumentException("Not an entry alias [" + entryName + "@" + domainName + "].");
  }

  /**
   * This is an inner class because parse() calls the enclosing getDomain to resolve the domain
   * part.
   */
  private class ParsedAlias {
    String aliasName;
    String aliasUsername;
    String aliasDomain;

    /**
     * The defaults are the whole alias and the given domain; only a name with exactly two
     * "@"-separated parts overrides them.
     */
    ParsedAlias(String alias, String domain) throws LocatorException {
      aliasName = alias;
      aliasUsername = alias;
      aliasDomain = domain;

      parse();
    }

    private void parse() throws LocatorException {
      if (aliasName.contains("@")) {
        StringTokenizer st = new StringTokenizer(aliasName, "@");
        if (st.countTokens() == 2) {
          aliasUsername = st.nextToken();
          aliasDomain = getDomain(st.nextToken()).getDomainName();
        }
      }
    }

    String getParsedUser() {
      return aliasUsername;
    }

    String getParsedDomain() {
      return aliasDomain;
    }
  }

  private DirContext getWritableDirContext() throws LocatorException {
    // These properties are never redirected to a slave, so reads through this context see the
    // master.
    return LDAP.getDirContext(env.getWritableEnvironment());

  }

  private DirContext getReadableDirContext() throws LocatorException {
    // After construction these properties may name a slave DSA instead of the master.
    return LDAP.getDirContext(env.getReadableEnvironment());
  }

  private DSADescriptor getSlaveDSA(String masterDSAName, String siteID) throws LocatorException {
    if (masterDSAName == null) {
      return null; // there is no slave
    }

    DSADescriptor master = getDSA(masterDSAName);

    Set slaveNames = master.getSlaveDSANames();

    if (slaveNames.isEmpty()) {
      if (log.logDebug()) log.debug("Master locator DSA [" + masterDSAName + "] is not shadowed.");
      // With no slaves, the master itself serves reads, so the constructor points the readable
      // properties at the master.
      return master;
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // slaveNames is now known to be a non-empty set of slave DSA names
    /////////////////////////////////////////////////////////////////////////////////////////

    if (siteID != null) {
      // Slaves are kept when their site ID equals siteID ignoring case; a slave with no site ID
      // never matches. For example, slaves s1 at "siteA" and s2 at "siteB" with siteID "siteb"
      // leave only s2.
      Set siteMatchingSlaveNames = new HashSet();
      Iterator i = slaveNames.iterator();
      while (i.hasNext()) {
        String slaveName = (String)i.next();
        DSADescriptor slave = getDSA(slaveName);
        if (siteID.equalsIgnoreCase(slave.getSiteID())) {
          siteMatchingSlaveNames.add(slaveName);
        }
      }

      // If no slave matches, the master is preferred when it is at the requested site. Otherwise
      // selection falls through to all slaves, because slaveNames was not replaced.
      if (siteMatchingSlaveNames.isEmpty()) {
        /////////////////////////////////////////////////////////////
        // We have shadows but none at the requested site ID. If
        // the master is at the same site however, we want to be local
        /////////////////////////////////////////////////////////////

        if (siteID.equalsIgnoreCase(master.getSiteID())) {
          if (log.logDebug()) log.debug(new StringBuilder()
            .append("Master locator DSA [").append(masterDSAName)
            .append("] is not shadowed because no slave DSAs belong ")
            .append("to requested site [").append(siteID)
            .append("] but the master").append(" does.")
          .toString());
          return master;
        }
      }
      else {
        slaveNames = siteMatchingSlaveNames;
      }
    }

    /////////////////////////////////
    // Pick a random slave by index
    /////////////////////////////////

    int pick = new Random().nextInt(slaveNames.size());
    // pick is in the range zero to size minus one, so counting through the iterator reaches the
    // picked slave unless the set changes in between; each candidate has an equal chance.
    int cur = 0;

    Iterator i = slaveNames.iterator();
    while (i.hasNext()) {
      String slaveName = (String)i.next();

      if (cur == pick) {
        DSADescriptor slave = getDSA(slaveName);
        if (log.logDebug()) {
          log.debug(new StringBuilder()
            .append("Master locator DSA [").append(masterDSAName).append("] is ")
            .append("shadowed by [").append(slaveName).append("] slave DSA at the ")
            .append("site [").append(slave.getSiteID()).append("].")
          .toString());
        }

        return slave;
      }

      cur++;
    }

    // Reached only if the iteration yields fewer names than the size used to draw pick.
    return null;
  }
}
