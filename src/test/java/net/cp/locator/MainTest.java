/*
 * Runs the command-line tool with commands fed to standard input and checks the printed text. run
 * puts a byte stream in place of System.in and one buffer in place of both System.out and
 * System.err, keeps a copy of the system properties, and restores all four in finally, so a
 * failure in Main does not leave the JVM redirected. typedCommands writes the test server's
 * settings to a temporary properties file whose path is the tool's only argument.
 */
package net.cp.locator;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

/**
 * The typed-command tool, run with a properties file and commands on standard input.
 */
public class MainTest {

	/**
	 * Runs Main and returns what it printed to standard output and error.
	 */
	private static String run(String input, String... args) throws Exception {
		InputStream in = System.in;
		PrintStream out = System.out;
		PrintStream err = System.err;
		// The clone lets setProperties below undo any system property Main sets.
		Properties system = (Properties) System.getProperties().clone();
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush on println makes each printed line reach the buffer.
		PrintStream print = new PrintStream(buffer, true);
		try {
			System.setIn(new ByteArrayInputStream(input.getBytes()));
			System.setOut(print);
			System.setErr(print);
			Main.main(args);
		} finally {
			System.setIn(in);
			System.setOut(out);
			System.setErr(err);
			System.setProperties(system);
		}
		return buffer.toString();
	}

	@Test(timeout = 60000)
	public void typedCommands() throws Exception {
		InMemoryDirectoryServer server = TestDirectory.start();
		File file = File.createTempFile("locator", ".properties");
		try {
			OutputStream os = new FileOutputStream(file);
			TestDirectory.properties(server).store(os, null);
			os.close();

			// The input mixes valid commands with a line of only a space and a tab, an unknown
			// command, a lookup of a missing domain, help and quit.
			String out = run("createDomain example.com\ncreateUser alice example.com\n"
					+ "listEntries (uid=*) example.com\n \t\nfoo\ngetDomainSID nosuch.com\nhelp\nquit\n",
					file.getPath());
			// Each listed name is printed on its own line, and the command ends with OK.
			assertTrue(out, out.contains("\nalice\nOK\n"));
			assertTrue(out, out.contains("I do not know anything about [foo]. Try 'help'."));
			// A missing domain prints its message and still ends with OK, so the loop goes on
			// after an error.
			assertTrue(out, out.contains("\nNo such domain [nosuch.com] exists.\nOK\n"));
			// help lists each command with its parameter types.
			assertTrue(out, out.contains("createDomain <java.lang.String>\n"));

			// The end of input shuts the tool down as quit does.
			assertTrue(run("hasEntries example.com\n", file.getPath()).contains("true\nOK\n"));
		} finally {
			file.delete();
			server.shutDown(true);
		}
	}

	@Test
	public void version() throws Exception {
		// -version needs neither input nor a properties file.
		assertTrue(run("", "-version").contains("Version 1.2.016"));
	}
}
