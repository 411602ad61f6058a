/*
 * Exercises each job of the locator end to end: domains, domain and entry aliases, users and
 * groups, moves between domains, disabling, service strings, bundles, paged listing, caching,
 * errors and escaped names. setUp starts a fresh server from the base entries and builds a
 * locator, and tearDown shuts both, so each test starts with no domains of its own. Tests call
 * clearCache before reads that follow renames and removals, because clearCacheRereadsTheDirectory
 * shows a cached answer outlives a change to the directory. set and list turn expected values and
 * enumeration results into sets so order does not matter.
 */
package net.cp.locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

/**
 * The locator's jobs, each through LocatorFactory, DefaultLocatorFactory and DefaultLocator
 * against an in-process directory server.
 */
public class LocatorTest {
	private InMemoryDirectoryServer server;
	private Properties props;
	private Locator locator;

	@Before
	public void setUp() throws Exception {
		server = TestDirectory.start();
		props = TestDirectory.properties(server);
		locator = TestDirectory.locator(props);
	}

	@After
	public void tearDown() throws Exception {
		locator.shutdown();
		server.shutDown(true);
	}

	/**
	 * HashSet equality ignores order, so the expected set can be compared with any Set the locator
	 * returns.
	 */
	private static Set set(Object... values) {
		return new HashSet(Arrays.asList(values));
	}

	/**
	 * Drains the enumeration with hasMore and next, so paged results compare whole, regardless of
	 * order or page boundaries.
	 */
	private static Set list(LocatorNamingEnumeration e) throws LocatorException {
		Set names = new HashSet();
		while (e.hasMore()) {
			names.add(e.next());
		}
		return names;
	}

	@Test
	public void domains() throws Exception {
		// createDomain returns the new domain's SID, which must stay the same across the rename
		// below.
		String sid = locator.createDomain("a.com");
		assertEquals(sid, locator.getDomainSID("a.com"));

		locator.renameDomain("a.com", "b.com");
		// Without clearing, the lookups could be answered from the cache filled before the rename.
		locator.clearCache();
		assertEquals("b.com", locator.getDomainBySID(sid));
		assertEquals(sid, locator.getDomainSID("b.com"));
		// The old name no longer resolves after the rename; it is not kept as a second name.
		assertThrows(LocatorDomainNotFoundException.class, () -> locator.getDomainSID("a.com"));

		locator.removeDomain("b.com");
		// No clearCache precedes this check, so the removal is expected to be visible at once.
		assertThrows(LocatorDomainNotFoundException.class, () -> locator.getDomainSID("b.com"));
	}

	@Test
	public void domainAliases() throws Exception {
		locator.createDomain("a.com");
		// The real domain comes first, then the alias.
		locator.createDomainAlias("a.com", "x.com");
		assertEquals(set("x.com"), locator.getDomainAliases("a.com"));
		assertEquals(Locator.ENTRY_TYPE_DOMAIN, locator.getDomainType("a.com"));
		assertEquals(Locator.ENTRY_TYPE_DOMAIN_ALIAS, locator.getDomainType("x.com"));

		locator.renameDomain("a.com", "b.com");
		locator.clearCache();
		// The alias x.com resolves to the new name b.com, so a domain rename carries its aliases
		// with it.
		assertEquals("b.com", locator.getRealDomain("x.com"));

		locator.removeDomainAlias("x.com");
		locator.clearCache();
		// With the alias removed, the domain's alias set is empty rather than null, and the alias
		// name no longer resolves.
		assertTrue(locator.getDomainAliases("b.com").isEmpty());
		assertThrows(LocatorDomainNotFoundException.class, () -> locator.getRealDomain("x.com"));
	}

	@Test
	public void usersAndGroups() throws Exception {
		locator.createDomain("example.com");
		// createUser returns the user's SID; the group's SID is not checked.
		String sid = locator.createUser("alice", "example.com");
		locator.createGroup("staff", "example.com");
		locator.clearCache();
		assertEquals(sid, locator.getEntrySID("alice", "example.com"));
		assertEquals(Locator.ENTRY_TYPE_USER, locator.getEntryType("alice", "example.com"));
		assertEquals(Locator.ENTRY_TYPE_GROUP, locator.getEntryType("staff", "example.com"));
		// getEntryBySID maps the SID back to the name within the given domain.
		assertEquals("alice", locator.getEntryBySID(sid, "example.com"));

		locator.renameEntry("alice", "example.com", "alicia");
		locator.clearCache();
		assertEquals("alicia", locator.getEntryBySID(sid, "example.com"));
		assertThrows(LocatorEntryNotFoundException.class,
				() -> locator.getEntrySID("alice", "example.com"));

		locator.removeEntry("alicia", "example.com");
		assertThrows(LocatorEntryNotFoundException.class,
				() -> locator.getEntrySID("alicia", "example.com"));
	}

	@Test
	public void entryAliases() throws Exception {
		locator.createDomain("a.com");
		locator.createDomain("b.com");
		locator.createUser("alice", "a.com");
		// An alias may be a bare name in the entry's own domain or a name@domain in another
		// domain; both are listed as given.
		locator.createEntryAlias("alice", "a.com", "al");
		locator.createEntryAlias("alice", "a.com", "ali@b.com");
		assertEquals(set("al", "ali@b.com"), locator.getEntryAliases("alice", "a.com"));

		locator.clearCache();
		assertEquals("alice", locator.getRealEntry("al", "a.com"));
		// The cross-domain alias is looked up by its local part ali in b.com and resolves to alice
		// in a.com.
		assertEquals("alice", locator.getRealEntryName("ali", "b.com"));
		assertEquals("a.com", locator.getRealEntryDomainName("ali", "b.com"));
		// An alias of a user reports the user-alias type, not the user type.
		assertEquals(Locator.ENTRY_TYPE_USER_ALIAS, locator.getEntryType("al", "a.com"));

		locator.renameEntry("alice", "a.com", "alicia");
		locator.clearCache();
		assertEquals("alicia", locator.getRealEntryName("al", "a.com"));
		// Both aliases follow the rename, the cross-domain one included.
		assertEquals("alicia", locator.getRealEntryName("ali", "b.com"));

		locator.removeEntryAlias("al", "a.com");
		locator.removeEntryAlias("ali@b.com", "a.com");
		locator.clearCache();
		assertTrue(locator.getEntryAliases("alicia", "a.com").isEmpty());
		assertThrows(LocatorEntryNotFoundException.class, () -> locator.getRealEntry("al", "a.com"));
		assertThrows(LocatorEntryNotFoundException.class, () -> locator.getRealEntry("ali", "b.com"));
	}

	@Test
	public void moveEntryToAnotherDomain() throws Exception {
		locator.createDomain("a.com");
		locator.createDomain("b.com");
		String sid = locator.createUser("bob", "a.com");
		locator.createEntryAlias("bob", "a.com", "bobby");
		locator.createEntryAlias("bob", "a.com", "bq@a.com");

		// The four-argument rename moves bob from a.com into b.com as rob in one call.
		locator.renameEntry("bob", "a.com", "rob", "b.com");
		assertEquals(set("bobby", "bq@b.com"), locator.getEntryAliases("rob", "b.com"));
		assertThrows(LocatorEntryNotFoundException.class, () -> locator.getEntrySID("rob", "a.com"));

		locator.clearCache();
		assertEquals(sid, locator.getEntrySID("rob", "b.com"));
		assertEquals("rob", locator.getRealEntryName("bobby", "b.com"));
		assertEquals("b.com", locator.getRealEntryDomainName("bq", "b.com"));
		// bobby no longer resolves in a.com, so a bare alias belongs to the entry's new domain.
		assertThrows(LocatorEntryNotFoundException.class, () -> locator.getRealEntry("bobby", "a.com"));
	}

	@Test
	public void disabling() throws Exception {
		locator.createDomain("a.com");
		locator.createUser("alice", "a.com");
		// A service string is set first so there is a value to read while the domain is disabled.
		locator.setEntryServiceString("alice", "a.com", "svc", "v");

		locator.disableDomain("a.com");
		locator.clearCache();
		assertTrue(locator.isDomainDisabled("a.com"));
		// Reading an entry's service string in a disabled domain throws IllegalStateException
		// instead of returning the value.
		assertThrows(IllegalStateException.class,
				() -> locator.getEntryServiceString("alice", "a.com", "svc"));

		locator.enableDomain("a.com");
		locator.clearCache();
		assertFalse(locator.isDomainDisabled("a.com"));
		// Enabling restores access, and the value set before disabling is unchanged.
		assertEquals("v", locator.getEntryServiceString("alice", "a.com", "svc"));
	}

	@Test
	public void serviceStrings() throws Exception {
		locator.createDomain("a.com");
		locator.createUser("alice", "a.com");
		// Each set returns the previous value: null for a new key, then the value replaced.
		assertNull(locator.setDomainServiceString("a.com", "svc", "one"));
		assertEquals("one", locator.setDomainServiceString("a.com", "svc", "two"));
		assertNull(locator.setEntryServiceString("alice", "a.com", "svc", "x=y"));
		assertNull(locator.setPlatformServiceString("svc", "p1"));
		assertEquals("p1", locator.setPlatformServiceString("svc", "p2"));
		// Setting the same value again still returns it as the previous value.
		assertEquals("p2", locator.setPlatformServiceString("svc", "p2"));

		locator.clearCache();
		assertEquals("two", locator.getDomainServiceString("a.com", "svc"));
		assertEquals("x=y", locator.getEntryServiceString("alice", "a.com", "svc"));
		assertEquals("p2", locator.getPlatformServiceString("svc"));
		// The map forms hold the single key with its latest value at each level.
		assertEquals(Collections.singletonMap("svc", "two"), locator.getDomainServiceStrings("a.com"));
		assertEquals(Collections.singletonMap("svc", "x=y"),
				locator.getEntryServiceStrings("alice", "a.com"));
		assertEquals(Collections.singletonMap("svc", "p2"), locator.getPlatformServiceStrings());

		// An entry that holds a service string cannot be removed; once the string is removed,
		// which returns its value, removal succeeds. The domain below follows the same rule.
		assertThrows(IllegalStateException.class, () -> locator.removeEntry("alice", "a.com"));
		assertEquals("x=y", locator.removeEntryServiceString("alice", "a.com", "svc"));
		locator.removeEntry("alice", "a.com");
		assertThrows(IllegalStateException.class, () -> locator.removeDomain("a.com"));
		assertEquals("two", locator.removeDomainServiceString("a.com", "svc"));
		locator.removeDomain("a.com");
		assertEquals("p2", locator.removePlatformServiceString("svc"));
		locator.clearCache();
		// A platform service string that does not exist reads as null rather than throwing.
		assertNull(locator.getPlatformServiceString("svc"));
	}

	@Test
	public void bundles() throws Exception {
		locator.createDomain("a.com");
		locator.createUser("alice", "a.com");
		locator.setEntryBundle("alice", "a.com", "de");
		// The second call replaces de with en rather than adding to it.
		locator.setEntryBundle("alice", "a.com", "en");
		locator.setDomainPreferredBundles("a.com", "en,fr");
		locator.addDomainBundle("a.com", "en=English");
		locator.addDomainBundle("a.com", "fr=French");
		// Removing by the key fr drops the fr=French bundle, leaving only en in the list.
		locator.removeDomainBundle("a.com", "fr");

		assertEquals("en", locator.getEntryBundle("alice", "a.com", true));
		assertEquals("en,fr", locator.getDomainPreferredBundles("a.com", true));
		// Bundle strings of the form key=value come back as a map from key to value.
		assertEquals(Collections.singletonMap("en", "English"),
				locator.getDomainBundleList("a.com", true));
	}

	@Test
	public void listing() throws Exception {
		// With a page size of 2, five domains or five users come back in pages of 2, 2 and 1, so
		// list must follow pages to get all five.
		props.setProperty(DefaultLocatorFactory.PROPERTY_PAGE_SIZE, "2");
		// The page size is set after setUp built its locator, so a new locator is built to use it.
		locator = TestDirectory.locator(props);
		for (int i = 1; i <= 5; i++) {
			locator.createDomain("d" + i + ".com");
			// All five users go into d1.com, leaving d2.com empty for hasEntries.
			locator.createUser("u" + i, "d1.com");
		}
		assertEquals(set("d1.com", "d2.com", "d3.com", "d4.com", "d5.com"),
				list(locator.listDomains("(cn=*)")));
		assertEquals(set("u1", "u2", "u3", "u4", "u5"), list(locator.listEntries("(uid=*)", "d1.com")));
		assertTrue(locator.hasEntries("d1.com"));
		assertFalse(locator.hasEntries("d2.com"));
	}

	@Test
	public void clearCacheRereadsTheDirectory() throws Exception {
		locator.createDomain("a.com");
		assertFalse(locator.isDomainDisabled("a.com"));
		// The attribute is added on the server directly, so the locator's cache is not told of it.
		server.modify("cn=a.com,cn=domains,cn=cproot",
				new Modification(ModificationType.ADD, "cpLOCDisabled", "TRUE"));
		// The cached false is still returned; only after clearCache does the next read see the
		// directory's value.
		assertFalse(locator.isDomainDisabled("a.com"));
		locator.clearCache();
		assertTrue(locator.isDomainDisabled("a.com"));
	}

	@Test
	public void duplicatesAndUnknownNames() throws Exception {
		locator.createDomain("a.com");
		locator.createUser("alice", "a.com");
		// Creating an existing domain or user throws LocatorNameAlreadyBoundException.
		assertThrows(LocatorNameAlreadyBoundException.class, () -> locator.createDomain("a.com"));
		assertThrows(LocatorNameAlreadyBoundException.class,
				() -> locator.createUser("alice", "a.com"));
		assertThrows(LocatorDomainNotFoundException.class, () -> locator.getDomainSID("no.com"));
		// Creating a user in an unknown domain reports the domain, not the entry, as missing.
		assertThrows(LocatorDomainNotFoundException.class, () -> locator.createUser("bob", "no.com"));
		assertThrows(LocatorEntryNotFoundException.class, () -> locator.getEntrySID("bob", "a.com"));
		// Removing an unknown alias throws the alias-specific exceptions, not the general
		// not-found ones.
		assertThrows(LocatorDomainAliasNotFoundException.class,
				() -> locator.removeDomainAlias("no.com"));
		assertThrows(LocatorEntryAliasNotFoundException.class,
				() -> locator.removeEntryAlias("bob", "a.com"));
	}

	@Test
	public void escapedUserNames() throws Exception {
		// Escaping is switched on by this property before a new locator is built, so only that
		// locator uses it.
		props.setProperty("net.cp.locator.escapeuserdn", "true");
		locator = TestDirectory.locator(props);
		locator.createDomain("a.com");
		// The name holds a plus sign, a comma and a double quote, all special in an LDAP
		// distinguished name.
		String sid = locator.createUser("a+b,\"c", "a.com");
		locator.clearCache();
		assertEquals(sid, locator.getEntrySID("a+b,\"c", "a.com"));
		// The listing returns the name as given, without escape characters.
		assertEquals(set("a+b,\"c"), list(locator.listEntries("(uid=*)", "a.com")));

		locator.createDomain("b.com");
		// Both rename forms, within a domain and across domains, are checked with names that need
		// escaping.
		locator.renameEntry("a+b,\"c", "a.com", "d,e");
		locator.renameEntry("d,e", "a.com", "f,g", "b.com");
		locator.clearCache();
		assertEquals(sid, locator.getEntrySID("f,g", "b.com"));
	}
}
