/*
 * Runs an interactive console over a Locator. main prints the usage text or the version; otherwise
 * it loads a properties file into the system properties, builds a Locator with a log that reports
 * every level, and reads commands from standard input. Each command line is split into a method
 * name and String arguments. execute finds a public Locator method by name and argument count
 * through reflection, invokes it and turns the result into text. The static initializer builds the
 * help text once, and getCVSVersion formats VERSION for the -version output.
 */
package net.cp.locator;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Manual testing tool.
 *
 */
public class Main {
    /**
     * Kept in the "$Name: ... $" keyword form that getCVSVersion parses when -version is given.
     */
    private static final String VERSION =
            "$Name: LOCATOR-1_2_016 $";
    
    /**
     * Log handed to the Locator built by main. Every level reports itself enabled. Errors and
     * warnings go to standard error and debug text to standard output, and the two-argument debug
     * also prints the throwable's stack trace to standard error.
     */
    public static final Log LOG_ALL = new Log() {
        public boolean logError() {
            return true;
        }
        
        public void error(String error) {
            System.err.println("ERROR: " + error);
        }
        
        public boolean logWarning() {
            return true;
        }
        
        public void warning(String warning) {
            System.err.println("WARNING: " + warning);
        }
        
        public boolean logDebug() {
            return true;
            
        }
        
        public void debug(String debug) {
            System.out.println("DEBUG: " + debug);
        }
        
        public void debug(String debug, Throwable t) {
            debug(debug);
            t.printStackTrace();
        }
    };
    
    /**
     * Help text printed for the "help" command: one line per public method, holding the method
     * name followed by each parameter type in angle brackets. It is filled once by the static
     * initializer.
     */
    private static String _availableMethods = null;
    
    static {
        // getDeclaredMethods lists only methods that Locator itself declares, so inherited public
        // methods are left out of help, although execute, which uses getMethods, can still invoke
        // them.
        Method[] methods = Locator.class.getDeclaredMethods();
        StringBuffer sb = new StringBuffer();
        // public methods
        for (int i = 0; i < methods.length; i++) {
            if ((methods[i].getModifiers() & Modifier.PUBLIC) != 0) {
                sb.append(methods[i].getName());
                Class[] params = methods[i].getParameterTypes();
                for (int j = 0; j < params.length; j++) {
                    sb.append(" <").append(params[j].getName()).append('>');
                }
                sb.append('\n');
            }
        }
        _availableMethods = sb.toString();
    }
    
    /**
     * Command line.
     * <p>
     * [command] [param0] [param1] ... [paramN]
     * <p>
     * i.e.
     * <ul>
     *  <li>getEnvironment</li>
     *  <li>getProviderNames</li>
     *  <li>getProviderCount</li>
     * </ul>
     * etc.
     *
     */
    public static void main(String[] args) throws Exception {
        // With no argument, only the usage text is printed and the console never starts.
        if (args.length == 0) {
            System.err.println("Usage: locator.jar [options]");
            System.err.println();
            System.err.println("where options include:");
            System.err.println();
            System.err.println("\t-version");
            System.err.println("\t\tDisplay the current version");
            System.err.println();
            System.err.println("\tproperties file");
            System.err.println("\t\tRun the locator command line, using the supplied properties.");
        } else if (args[0].equals("-version")) {
            version();
        } else {
            String file = args.length > 0 ? args[0] : "locator.properties";
            InputStream is = new FileInputStream(file);
            // The file's entries are loaded into the JVM's own system properties object, so they
            // overlay existing system properties, and that merged set configures the Locator.
            Properties props = System.getProperties();
            props.load(is);
            is.close();
            
            Locator locator = LocatorFactory.getInstance().getInstance(props, LOG_ALL);
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
            String line;
            String[] arguments;
            String method;
            while (true) {
                System.out.print("> ");
                line = input.readLine();
                // A blank line just re-prompts. End of input (null) is handled like quit: standard
                // input is closed and the Locator is shut down before the loop ends.
                if ((line != null) && (line.trim().length() == 0)) {
                    continue;
                } else if ((line == null) || line.equalsIgnoreCase("quit") ||
                        line.equalsIgnoreCase("exit") || line.equalsIgnoreCase("shutdown")) {
                    input.close();
                    locator.shutdown();
                    break;
                } else if (line.equalsIgnoreCase("help")) {
                    System.out.print(_availableMethods);
                } else {
                    StringTokenizer st = new StringTokenizer(line);
                    // The line is non-blank here, so it has at least one token. The first token is
                    // the method name and the rest, possibly none, become String arguments; for
                    // example, "foo a b" gives method "foo" and two arguments.
                    arguments = new String[st.countTokens() - 1];
                    method = st.nextToken();
                    for (int i = 0; st.hasMoreTokens() && i < arguments.length; i++) {
                        arguments[i] = st.nextToken();
                    }
                    String ret = execute(method, arguments, locator);
                    // Results that execute built from several elements already end in a newline,
                    // so they are printed as they are. "OK" follows every command, even when
                    // execute returned an error message.
                    if ((ret != null) && (ret.length() > 0)) {
                        if (ret.endsWith("\n")) {
                            System.out.print(ret);
                        } else {
                            System.out.println(ret);
                        }
                    }
                    System.out.println("OK");
                }
            }
        }
    }
    
    /**
     * Walks the public Locator methods, inherited ones included, looking for a name that matches
     * ignoring case and a parameter count equal to the argument count. Only the first such method
     * in getMethods order is invoked, and the rest are never tried, even if that call fails.
     * Arguments are passed as Strings, so a method with non-String parameters fails inside invoke
     * and yields the generic error message.
     */
    private static String execute(String method, String[] args, Object o) {
        Method[] methods = Locator.class.getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equalsIgnoreCase(method) &&
                    ((methods[i].getModifiers() & Modifier.PUBLIC) != 0) &&
                    methods[i].getParameterTypes().length == args.length) {
                try {
                    Object ret = methods[i].invoke(o, (Object[]) args);
                    // A null result prints nothing before "OK".
                    if (ret == null) {
                        return null;
                    } else if (ret instanceof Enumeration) {
                        StringBuffer sb = new StringBuffer();
                        Enumeration e = (Enumeration) ret;
                        while (e.hasMoreElements()) {
                            sb.append(e.nextElement()).append('\n');
                        }
                        return sb.toString();
                    } else if (ret instanceof Collection || ret instanceof Map) {
                        StringBuffer sb = new StringBuffer();
                        if (ret instanceof Map) {
                            ret = ((Map) ret).keySet();
                        }
                        Iterator it = ((Collection) ret).iterator();
                        while (it.hasNext()) {
                            sb.append(it.next()).append('\n');
                        }
                        return sb.toString();
                    } else {
                        return String.valueOf(ret);
                    }
                } catch (Exception e) {
                    // The stack trace is always printed. A LocatorException thrown by the Locator
                    // method itself is reported by its message, and any other failure by a generic
                    // line.
                    e.printStackTrace();
                    if (e instanceof InvocationTargetException) {
                        Throwable t = ((InvocationTargetException) e).getTargetException();
                        if (t instanceof LocatorException) {
                            return t.getMessage();
                        }
                    }
                    return "Error while executing [" + method + "].";
                }
            }
        }
        // Reached only when no method matched both the name and the argument count.
        return "I do not know anything about [" + method + "]. Try 'help'.";
    }
    
    /**
     * Writes to standard error, as the usage text does.
     */
    private static void version() {
        System.err.println("CP Locator Library: "
                + " Version " + getCVSVersion(VERSION));
        System.err.println("Copyright (c) 2006 Example Vendor, Inc. "
                + "All Rights Reserved.");
    }
    
    /**
     * Returns a CVS version, formatted for display on the command line.
     */
    public static String getCVSVersion(String version) {
        // Example: "$Name: REL-3_1_0 $" loses "$Name" and the trailing "$", leaving ": REL-3_1_0".
        // The colon is removed, the part after the last '-' gives "3_1_0", that becomes "3.1.0",
        // and then "3.1". An untagged "$Name:  $" ends as an empty string, and a null or too-short
        // string throws inside the try; both give the development build label.
        String formatted = null;
        try {
            // The string will be of the following format:
            // $Name: XXX $
            // where XXX represents an optional CVS tag.
            
            // Strip off the header and the dollar sign.
            formatted = version.substring("$Name".length(),
                    version.length() - 1).trim();
            
            // Strip off the colon, if there is one.
            if (formatted.startsWith(":")) {
                formatted = formatted.substring(1, formatted.length()).trim();
            }
            
            // Strip off the branch name.
            formatted = formatted.substring(formatted.lastIndexOf('-') + 1,
                    formatted.length());
            
            // Convert _ to .
            formatted = formatted.replace('_', '.');
            
            // Show part.build instead of part.build.0.
            if (formatted.endsWith(".0")) {
                // Only one trailing ".0" is removed, so "2.0.0" becomes "2.0".
                formatted = formatted.substring(0, formatted.length() - 2);
            }
        } catch (Exception e) {
            formatted = "\"Development Build (not for release)\"";
        }
        
        if (formatted.length() == 0) {
            // No tag in the string.
            formatted = "\"Development Build (not for release)\"";
        }
        
        return formatted;
    }
}
