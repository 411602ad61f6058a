/*
 * Forms the base for directory entries that load their state over JNDI. read() opens a context
 * from the readable environment and fetches every attribute of the entry named by getDN(). It
 * hands them to the read(Attributes) hook, which subclasses override to fill their fields, and
 * records when that succeeded. Subclasses prefix the root name returned by getDN, write through
 * getWritableDirContext, and use the helpers to turn attributes into strings, numbers, booleans,
 * sets and name=value maps. escapeEntryName adds backslash escapes only when the escape property
 * in the writable environment is "true".
 */
package net.cp.locator;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

/**
 * Base class for entries read from the backend store.
 *
 */
abstract class Readable {
    
    protected static final String OBJECT_CLASS_ATTR = "objectClass";
    protected static final String[] OBJECT_CLASS_ATTR_ID = { OBJECT_CLASS_ATTR };
    
    /**
     * Property looked up in the writable environment; only the string "true", in any case, turns
     * escaping on.
     */
    private static final String ENV_PROP_ESCAPE_USER_DN =
            "net.cp.locator.escapeuserdn";
    
    private final String dn = "cn=cproot";
    protected final Environment env;
    protected final Log log;
    /**
     * Stays -1 until the first read that completes; a failed read leaves the previous value.
     */
    protected long lastRefreshedAt = -1;
    private boolean escapeUserDn = false;
    
    protected Readable(Environment env) {
        this.env = env;
        this.log = env.getLog();
        // A missing environment or property leaves escaping off, since Boolean.valueOf of null is
        // false. A value that is not a String fails the cast and is ignored the same way.
        Properties writeableEnv = env.getWritableEnvironment();
        if (writeableEnv != null) {
            try {
                escapeUserDn = Boolean.valueOf((String)writeableEnv.get(
                        ENV_PROP_ESCAPE_USER_DN));
            } catch (Exception e) {
                // ignore
            }
        }
    }
    
    /**
     * Subclasses override getDN, so this prints the subclass's entry name.
     */
    public String toString() {
        return getDN();
    }
    
    /**
     * Returns last time in millis at which the object was refreshed.
     */
    public final long getLastRefreshedAt() {
        return lastRefreshedAt;
    }
    
    /**
     * Reads itself using a new readable context.
     */
    public void read() throws LocatorException {
        // The context is closed in finally, so it is released whether the read succeeds or throws.
        DirContext ctx = getReadableDirContext();
        try {
            read(ctx);
        } finally {
            LDAP.closeDirContext(ctx);
        }
    }
    
    /**
     * Reads itself using the given context.
     */
    public synchronized void read(DirContext ctx) throws LocatorException {
        // Synchronized on the entry, so concurrent reads of one object do not interleave the
        // hook's field updates. The timestamp is set only after the hook returns normally. A
        // missing entry becomes LocatorNameNotFoundException, and any other naming failure becomes
        // LocatorException.
        try {
            if (log.logDebug()) log.debug("Reading [" + getDN() + "] from the backend store.");
            read(ctx.getAttributes(getDN()));
            lastRefreshedAt = System.currentTimeMillis();
        } catch (NameNotFoundException e) {
            throw new LocatorNameNotFoundException("Cannot read [" + getDN() + "] because it " +
                    "does not exist.", e);
        } catch (NamingException e) {
            throw new LocatorException("Failed to read [" + getDN() + "].", e);
        }
    }
    
    /**
     * Root name that subclasses build on; for example, "cn=domains," plus this gives
     * "cn=domains,cn=cproot".
     */
    protected String getDN() {
        return dn;
    }
    
    /**
     * Does nothing here, so a read of the base class only checks that the entry exists and sets
     * the timestamp.
     */
    protected void read(Attributes atts) throws NamingException {
        // Subclasses read their own attributes.
    }
    
    protected final DirContext getWritableDirContext() throws LocatorException {
        return LDAP.getDirContext(env.getWritableEnvironment());
    }
    
    protected final DirContext getReadableDirContext() throws LocatorException {
        return LDAP.getDirContext(env.getReadableEnvironment());
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Utility methods.
    ///////////////////////////////////////////////////////////////////////////
    
    protected final boolean contains(NamingEnumeration ne, Object o) throws NamingException {
        // Stops and closes the enumeration at the first match, where null matches null. With no
        // match the enumeration is consumed to its end, so callers cannot reuse it.
        Object obj;
        while (ne.hasMore()) {
            obj = ne.next();
            if (obj == o || (obj != null && obj.equals(o))) {
                ne.close();
                return true;
            }
        }
        return false;
    }
    
    /**
     * Only the first value of a multi-valued attribute is returned, and a non-String value fails
     * the cast.
     */
    protected final String readString(Attribute attr) throws NamingException {
        return (attr == null)? null : (String) attr.get();
    }
    
    protected final String readString(Attribute attr, String def) throws NamingException {
        return (attr == null)? def : (String) attr.get();
    }
    
    /**
     * A missing attribute throws NullPointerException and a non-numeric value throws
     * NumberFormatException, so callers must expect both.
     */
    protected final int readInt(Attribute attr) throws NamingException, NumberFormatException {
        String s = readString(attr);
        if (s != null) return Integer.parseInt(s);
        else throw new NullPointerException("Null cannot be converted to integer.");
    }
    
    /**
     * The default covers only an absent attribute; a present but non-numeric value still throws.
     */
    protected final int readInt(Attribute attr, int def) throws NamingException, NumberFormatException {
        return (attr == null)? def : Integer.parseInt((String) attr.get());
    }
    
    /**
     * An absent attribute reads as false, and only "true", ignoring case, reads as true, so "yes"
     * or "1" gives false.
     */
    protected final boolean readBoolean(Attribute attr) throws NamingException {
        return Boolean.valueOf(readString(attr)).booleanValue();
    }
    
    protected final boolean readBoolean(Attribute attr, boolean def) throws NamingException {
        return (attr == null)? def : Boolean.valueOf((String) attr.get()).booleanValue();
    }
    
    /**
     * The returned set is unmodifiable, and an absent attribute gives the shared empty set.
     */
    protected final Set readSet(Attribute attr) throws NamingException {
        if (attr != null) {
            Set values = new HashSet();
            NamingEnumeration ne = attr.getAll();
            while (ne.hasMore()) {
                values.add(ne.next());
            }
            return Collections.unmodifiableSet(values);
        }
        return Collections.EMPTY_SET;
    }
    
    /**
     * Each value is split at its first '=', so "a=b=c" maps "a" to "b=c". The check index > 0 also
     * rejects values that start with '=', such as "=x"; these are skipped with a warning, like
     * values with no '='. If two values share a name, the one enumerated later wins. The result is
     * unmodifiable.
     */
    protected final Map readMap(Attribute attr) throws NamingException {
        if (attr != null) {
            Map map = new HashMap();
            String string;
            int index;
            NamingEnumeration ne = attr.getAll();
            while (ne.hasMore()) {
                string = String.valueOf(ne.next());
                index = string.indexOf('=');
                if (index > 0) {
                    map.put(string.substring(0, index),
                            string.substring(index + 1));
                } else {
                    if (log.logWarning()) {
                        log.warning("Ignoring element [" + string + "] in " +
                                "[" + attr.getID() + "] because it is not in the " +
                                "<name>=<value> format.");
                    }
                }
            }
            return Collections.unmodifiableMap(map);
        }
        return Collections.EMPTY_MAP;
    }
    
    /**
     * Null and empty are reported with different exception types, each naming the description.
     */
    protected final void checkNullAndEmpty(String description, String string) {
        if (string == null) {
            throw new NullPointerException(description + " cannot be null.");
        } else if (string.length() == 0) {
            throw new IllegalArgumentException(description + " cannot be " +
                    "empty.");
        }
    }
    
    // this method is used to escape these characters
    // '\\', '+', ',', '"', '<', '>' and ';'
    protected final String escapeEntryName(String str) {
        // With escaping off, the name comes back unchanged. With it on, a null name throws
        // NullPointerException from replaceAll.
        if (escapeUserDn) {
            // Each pattern is a regex matching the literal character, and each replacement puts a
            // backslash before it, e.g. "a+b,c" becomes "a\+b\,c". The backslash goes first, so the
            // backslashes added after it are not doubled, and it becomes four: JNDI reads these
            // names as composite names, which take one escape level off before the DN's own. The
            // quote is escaped in composite names too, so it gets three backslashes.
            str = str.replaceAll("\\\\", "\\\\\\\\\\\\\\\\");
            str = str.replaceAll("\\+", "\\\\+");
            str = str.replaceAll("\\,", "\\\\,");
            str = str.replaceAll("\\\"", "\\\\\\\\\\\\\"");
            str = str.replaceAll("\\<", "\\\\<");
            str = str.replaceAll("\\>", "\\\\>");
            str = str.replaceAll("\\;", "\\\\;");
        }
        
        return str;
    }
    
    /**
     * Prints a sample string before and after each single-character replacement, one try per
     * pattern, so a failing pattern does not stop the rest. For example, the regex \+ with the
     * replacement \\+ turns every "+" into "\+".
     */
    public static void main(String[] args) {
        String str = "+\\,\";<>";
        try {
            String old = "\\+";
            String newStr = "\\\\+";
            System.out.println(str + " changed to " + str.replaceAll(old, newStr));
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        try {
            String old = "\\,";
            String newStr = "\\\\,";
            System.out.println(str + " changed to " + str.replaceAll(old, newStr));
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        try {
            String old = "\\\"";
            String newStr = "\\\\\"";
            System.out.println(str + " changed to " + str.replaceAll(old, newStr));
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        try {
            String old = "\\<";
            String newStr = "\\\\<";
            System.out.println(str + " changed to " + str.replaceAll(old, newStr));
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        try {
            String old = "\\>";
            String newStr = "\\\\>";
            System.out.println(str + " changed to " + str.replaceAll(old, newStr));
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        try {
            String old = "\\;";
            String newStr = "\\\\;";
            System.out.println(str + " changed to " + str.replaceAll(old, newStr));
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        try {
            // This replacement doubles each backslash, whereas escapeEntryName turns each one into
            // four.
            String old = "\\\\";
            String newStr = "\\\\\\\\";
            System.out.println(str + " changed to " + str.replaceAll(old, newStr));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
