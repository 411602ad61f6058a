package net.cp.locator;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

/**
 * The locator's jobs, each through LocatorFactory, DefaultLocatorFactory and DefaultLocator
 * against an in-process directory server.
 */
public class LocatorTest {
	private InMemoryDirectoryServer server;
	private Locator locator;

	@Before
	public void setUp() throws Exception {
		server = TestDirectory.start();
		locator = TestDirectory.locator(TestDirectory.properties(server));
	}

	@After
	public void tearDown() throws Exception {
		locator.shutdown();
		server.shutDown(true);
	}

	@Test
	public void usersAndGroups() throws Exception {
		locator.createDomain("example.com");
		String sid = locator.createUser("alice", "example.com");
		assertEquals(sid, locator.getEntrySID("alice", "example.com"));
	}
}
