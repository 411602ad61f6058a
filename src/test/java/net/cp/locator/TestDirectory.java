package net.cp.locator;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.schema.Schema;

/**
 * Starts an in-process directory server from the shipped schema and base entries, on a free
 * port, and builds the locator settings for it from locator.properties.
 */
class TestDirectory {
	static final String MASTER_DN = "cn=master,cn=services,cn=ped,cn=platform,cn=cproot";

	static InMemoryDirectoryServer start(String ldif) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("cn=cproot");
		config.addAdditionalBindCredentials("cn=Directory Manager", "secret");
		config.setSchema(Schema.getSchema("src/main/resources/schema.ldif"));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.importFromLDIF(true, ldif);
		server.startListening();
		return server;
	}

	/**
	 * The base entries, with the master DSA pointed at the server's port.
	 */
	static InMemoryDirectoryServer start() throws Exception {
		InMemoryDirectoryServer server = start("src/main/resources/base.ldif");
		server.modify(MASTER_DN, new Modification(ModificationType.REPLACE,
				"cpPEDLDAPPort", String.valueOf(server.getListenPort())));
		return server;
	}

	static Properties properties(InMemoryDirectoryServer server) throws Exception {
		Properties props = new Properties();
		InputStream is = new FileInputStream("locator.properties");
		props.load(is);
		is.close();
		props.setProperty("java.naming.provider.url", "ldap://localhost:"
				+ server.getListenPort() + "/");
		return props;
	}

	/**
	 * Gets the locator the way Main does.
	 */
	static Locator locator(Properties props) throws LocatorException {
		return LocatorFactory.getInstance(props).getInstance(props, LocatorFactory.NO_LOG);
	}
}
