package net.cp.locator;

import java.util.Collections;
import java.util.Map;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

/**
 * Reads the same entry as LocatorSchemaVersion. Service strings are kept there as values
 * "name=value" of one multi-valued attribute.
 */
class Platform extends Readable {
    
    protected static final String SERVICE_STRINGS_ATTR = "cpLOCServiceLocation";
    protected static final String[] SERVICE_STRINGS_ATTR_ID = { SERVICE_STRINGS_ATTR };
    
    /**
     * Null until read or one of the service string setters runs. After that it holds an
     * unmodifiable map from readMap.
     */
    protected Map serviceStringMap = null;
    
    /**
     * Calls super.getDN() because the overriding getDN() would return this field before it is set.
     */
    private final String dn = "cn=domains," + super.getDN();
    
    public Platform(Environment env) {
        super(env);
    }
    
    protected String getDN() {
        return dn;
    }
    
    protected void read(Attributes atts) throws NamingException {
        serviceStringMap = readMap(atts.get(SERVICE_STRINGS_ATTR));
    }
    
    /**
     * Stores a service string as a name=value mapping in the platform entry.
     *
     * @param name  Name of the service string; must not be null, empty or
     *              contain a '=' character.
     * @param value Value to be stored. If one already exists for the given
     *              name, it will be replaced by the new value.
     * @return  an old value previously existing for the given name or null
     *          if no value for the name previously existed.
     * @throws LocatorException if the entry cannot be updated.
     */
    public String setServiceString(String name, String value) throws LocatorException {
        if (name == null) {
            throw new NullPointerException("Cannot set service string in [" + getDN() + "] " +
                    "because the name is null.");
        } else if (name.length() == 0) {
            throw new IllegalArgumentException("Cannot set service string in [" + getDN() + "] " +
                    "because the name is empty.");
        } else if (name.indexOf('=') != -1) {
            throw new IllegalArgumentException("Cannot set service string in [" + getDN() + "] " +
                    "because the name [" + name + "] contains a '=' character.");
        }
        String newMapping = getMapping(name, value);
        DirContext ctx = getWritableDirContext();
        try {
            Attributes atts = ctx.getAttributes(getDN(), SERVICE_STRINGS_ATTR_ID);
            Attribute attr = atts.get(SERVICE_STRINGS_ATTR);
            if (attr == null) {
                attr = new BasicAttribute(SERVICE_STRINGS_ATTR);
            }
            // Looks up the values just read from the store, not the cached map.
            String oldValue = getServiceString(name, attr);
            ModificationItem[] modItems;
            if (oldValue != null) {
                String oldMapping = getMapping(name, oldValue);
                // attr mirrors the changes sent in the modify request, so the cache can be rebuilt
                // from it below without reading the entry again.
                attr.remove(oldMapping);
                modItems = new ModificationItem[2];
                modItems[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE,
                        new BasicAttribute(SERVICE_STRINGS_ATTR, oldMapping));
            } else {
                modItems = new ModificationItem[1];
            }
            attr.add(newMapping);
            // Removing the old value and adding the new one go in a single modify request, in that
            // order, so setting the value already stored succeeds.
            modItems[modItems.length - 1] = new ModificationItem(DirContext.ADD_ATTRIBUTE,
                    new BasicAttribute(SERVICE_STRINGS_ATTR, newMapping));
            ctx.modifyAttributes(getDN(), modItems);
            
            serviceStringMap = readMap(attr);
            return oldValue;
        } catch (NameNotFoundException e) {
            throw new LocatorNameNotFoundException("Cannot set service string [" + name + "=" +
                    value + "] because [" + getDN() + "] does not exist.", e);
        } catch (NamingException e) {
            throw new LocatorException("Failed to set service string [" + name + "=" + value +
                    "] in [" + getDN() + "]", e);
        } finally {
            // The writable context is closed on every path.
            LDAP.closeDirContext(ctx);
        }
    }
    
    /**
     * Removes a stored service string, given its name.
     *
     * @return the value stored for the name, null if there is no value for the
     *         given name. If the entry does not exist, throws a LocatorNameNotFoundException.
     */
    public String removeServiceString(String name) throws LocatorException {
        DirContext ctx = getWritableDirContext();
        try {
            Attributes atts = ctx.getAttributes(getDN(), SERVICE_STRINGS_ATTR_ID);
            Attribute attr = atts.get(SERVICE_STRINGS_ATTR);
            // attr is null when the entry has no service strings. The name is then reported as not
            // defined, and the cache becomes empty.
            String oldValue = getServiceString(name, attr);
            if (oldValue != null) {
                String oldMapping = getMapping(name, oldValue);
                attr.remove(oldMapping);
                ModificationItem[] modItems = new ModificationItem[1];
                modItems[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE,
                        new BasicAttribute(SERVICE_STRINGS_ATTR, oldMapping));
                ctx.modifyAttributes(getDN(), modItems);
                if (log.logDebug()) log.debug("Removed service string [" + oldMapping + "].");
            } else {
                if (log.logDebug()) {
                    log.debug("Not removing service string [" + name + "] because it is not defined.");
                }
            }
            serviceStringMap = (attr != null)? readMap(attr) : Collections.EMPTY_MAP;
            return oldValue;
        } catch (NameNotFoundException e) {
            throw new LocatorNameNotFoundException("Cannot remove service string [" + name + "] " +
                    "because [" + getDN() + "] does not exist.", e);
        } catch (NamingException e) {
            throw new LocatorException("Failed to remove service string [" + name + "] from " +
                    "[" + getDN() + "]", e);
        } finally {
            LDAP.closeDirContext(ctx);
        }
    }
    
    /**
     * Returns the map of service strings last read from the backend store.
     */
    public Map getServiceStrings() {
        // Unmodifiable, or null before the first read or write.
        return serviceStringMap;
    }
    
    /**
     * Returns the value mapped to the given name in the attribute, or null if there is none.
     */
    private String getServiceString(String name, Attribute attr) throws NamingException {
        String s;
        if (attr != null) {
            // Matching on "name=" keeps "foo" from matching a value such as "foobar=x". Only the
            // first match is returned.
            name += "=";
            NamingEnumeration ne = attr.getAll();
            while (ne.hasMore()) {
                s = (String)ne.next();
                if (s.startsWith(name)) {
                    ne.close();
                    return s.substring(name.length());
                }
            }
        }
        return null;
    }
    
    private String getMapping(String name, String value) {
        return name + "=" + value;
    }
    
}
