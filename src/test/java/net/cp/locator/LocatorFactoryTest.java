/*
 * Checks LocatorFactory's choice of factory class, the page-size default, and the schema version
 * check made when a locator is built, each against a fresh in-process server.
 */
package net.cp.locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

/**
 * The factory's settings and the schema version check.
 */
public class LocatorFactoryTest {
	private InMemoryDirectoryServer server;
	private Properties props;

	@Before
	public void setUp() throws Exception {
		server = TestDirectory.start();
		props = TestDirectory.properties(server);
	}

	@After
	public void tearDown() throws Exception {
		server.shutDown(true);
	}

	@Test
	public void factoryMustBeNamedAndBeALocatorFactory() throws Exception {
		Properties p = new Properties();
		// No factory property, an empty one, and a class that is not a LocatorFactory must each
		// fail with LocatorException.
		assertThrows(LocatorException.class, () -> LocatorFactory.getInstance(p));
		p.setProperty(LocatorFactory.PROPERTY_LOCATOR_FACTORY, "");
		assertThrows(LocatorException.class, () -> LocatorFactory.getInstance(p));
		p.setProperty(LocatorFactory.PROPERTY_LOCATOR_FACTORY, "java.lang.String");
		assertThrows(LocatorException.class, () -> LocatorFactory.getInstance(p));
	}

	@Test
	public void nonNumericPageSizeFallsBackTo50() throws Exception {
		props.setProperty(DefaultLocatorFactory.PROPERTY_PAGE_SIZE, "abc");
		// A page size that does not parse as a number gives 50 instead of failing the build.
		assertEquals(50, ((DefaultLocator) TestDirectory.locator(props)).env.getPageSize());
	}

	@Test
	public void schemaVersionOutside1xIsRefusedAndAMissingOneAccepted() throws Exception {
		String domains = "cn=domains,cn=cproot";
		// cpVersion on cn=domains is the value checked; 2.0.0 has major 2, outside the accepted
		// 1.x.
		server.modify(domains, new Modification(ModificationType.REPLACE, "cpVersion", "2.0.0"));
		assertThrows(UnsupportedVersionException.class, () -> TestDirectory.locator(props));
		server.modify(domains, new Modification(ModificationType.DELETE, "cpVersion"));
		// With the attribute deleted the build succeeds; shutdown releases this locator, since
		// tearDown only stops the server.
		TestDirectory.locator(props).shutdown();
	}
}
