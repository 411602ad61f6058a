/*
 * Checks, against an in-process directory loaded with dsa.ldif, what the locator reports for the
 * hub DSA and which provider URL its readable environment uses. setUp gives each test a fresh
 * server and settings, and tearDown shuts the server down, so property changes in one test do not
 * reach another. readURL is the shared path for the read tests: it sets the DSA and an optional
 * site, builds a locator and reads the URL from the environment's read side.
 */
package net.cp.locator;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;

import javax.naming.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

/**
 * DSA descriptors and the choice of the directory that reads go to.
 */
public class DSATest {
	private InMemoryDirectoryServer server;
	private Properties props;

	@Before
	public void setUp() throws Exception {
		server = TestDirectory.start();
		// The DSA entries go on top of the base entries that start() already loaded; false keeps
		// those entries instead of clearing them first.
		server.importFromLDIF(false, "src/test/resources/dsa.ldif");
		props = TestDirectory.properties(server);
	}

	@After
	public void tearDown() throws Exception {
		server.shutDown(true);
	}

	/**
	 * The provider URL that reads go to, for a locator of the hub DSA at the given site.
	 */
	private String readURL(String site) throws Exception {
		props.setProperty(DefaultLocatorFactory.PROPERTY_LOCATOR_DSA, "hub");
		// With no site given, the site property is left as it was loaded.
		if (site != null) props.setProperty(DefaultLocatorFactory.PROPERTY_LOCATOR_SITE, site);
		DefaultLocator locator = (DefaultLocator) TestDirectory.locator(props);
		// env is read directly, so this helper works only while the locator is a DefaultLocator in
		// this package.
		return locator.env.getReadableEnvironment().getProperty(Context.PROVIDER_URL);
	}

	@Test
	public void getDSA() throws Exception {
		DSADescriptor dsa = TestDirectory.locator(props).getDSA("hub");
		assertEquals("ldap://sitec:20000/cn=cproot", dsa.getURL());
		assertEquals("cn=hub", dsa.getPrincipal());
		assertEquals("hubsecret", dsa.getCredentials());
		assertEquals("C", dsa.getSiteID());
		assertEquals(Collections.singletonMap("weight", "1"), dsa.getExtraInfo());
		assertEquals(new HashSet(Arrays.asList("LOC", "UPS")), dsa.getServiceTypes());
		assertEquals(new HashSet(Arrays.asList("slavea", "slaveb")), dsa.getSlaveDSANames());
	}

	@Test
	public void readsGoToASlaveAtTheSite() throws Exception {
		// For site A the expected read URL is on host sitea, not the hub's own sitec URL returned
		// by getDSA.
		assertEquals("ldap://sitea:20001/", readURL("A"));
	}

	@Test
	public void readsGoToTheMasterWhenOnlyItIsAtTheSite() throws Exception {
		// The lower-case "c" is expected to match the hub's site "C", so the site comparison
		// ignores case; the read URL stays the hub's own.
		assertEquals("ldap://sitec:20000/cn=cproot", readURL("c"));
	}

	@Test
	public void readFromMasterKeepsReadsOnTheMaster() throws Exception {
		// The URL is taken before the change; with read-from-master on, reads are expected there
		// even for site A, which otherwise reads from sitea.
		String url = props.getProperty(Context.PROVIDER_URL);
		props.setProperty(DefaultLocatorFactory.PROPERTY_READ_FROM_MASTER, "true");
		assertEquals(url, readURL("A"));
	}

	@Test
	public void getDomainBySIDFallsBackToTheMaster() throws Exception {
		// A second server with only root.ldif is registered below as a replica of the master, so a
		// domain created through the master is absent there.
		InMemoryDirectoryServer slave = TestDirectory.start("src/test/resources/root.ldif");
		try {
			// The replica entry gives the second server's port and names master in
			// cpPEDLDAPMaster.
			server.add("dn: cn=replica,cn=services,cn=ped,cn=platform,cn=cproot",
					"objectClass: applicationProcess", "objectClass: extensibleObject",
					"cn: replica", "cpPEDHost: localhost",
					"cpPEDLDAPPort: " + slave.getListenPort(), "cpPEDLDAPMaster: master",
					"cpPEDLDAPPrincipal: cn=Directory Manager", "cpPEDLDAPPassword: secret");
			Locator locator = TestDirectory.locator(props);
			String sid = locator.createDomain("a.com");
			// Clearing the cache makes the SID lookup go to the directory; the expected name shows
			// it is found even though the replica lacks the domain.
			locator.clearCache();
			assertEquals("a.com", locator.getDomainBySID(sid));
		} finally {
			slave.shutDown(true);
		}
	}
}
