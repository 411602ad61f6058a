package net.cp.locator;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.NoSuchElementException;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;

/**
 * Given a search, you can page through the search results.
 */
class SearchResults implements LocatorNamingEnumeration {
    
    /**
     * This context is obtained by looking up the dn and is closed by close(), so the caller's
     * context is never closed here.
     */
    protected final DirContext    ctx;
    protected final String        filter;
    protected final SearchControls      searchControls;
    protected final int           pageSize;
    protected final Log           log;
    
    protected boolean             done = false;
    protected NamingEnumeration   ne   = null;
    
    /**
     * Create a search result enumeration.
     * @param ctx
     *            a context, not to be used out of the scope of an
     *            enumeration.
     * @param dn
     *            relative name of search.
     * @param filter
     *            filter expression based on rfc2254.
     * @param sc
     *            search controls.
     * @param pageSize
     *            number of entries per page.  This depends upon the limits
     *            that have been set up in the directory.  It may need to be
     *            smaller than the size limit in the search controls.
     * @param log
     *            logging.
     */
    public SearchResults(DirContext ctx, String dn, String filter,
                         SearchControls sc, int pageSize, Log log)
            throws LocatorException {
        String providerURL = null;
        try {
            
            // choose to lookup a new ctx in case our's was already used.
            providerURL=(String)ctx.getEnvironment().get(Context.PROVIDER_URL);
            // The search below uses "" relative to this looked-up context, so it runs in the dn
            // given.
            this.ctx = (DirContext)ctx.lookup(dn);
            if (log.logDebug()) {
                log.debug("Looked up dir context ["+this.ctx.hashCode()+
                          "] as ["+dn+"] from ["+ctx.hashCode()+"] to ["+
                          providerURL+"].");
            }
        } catch (NameNotFoundException e) {
            throw new LocatorNameNotFoundException("Cannot serach in ["+dn+
                "] because it does not exist.", e);
        } catch (NamingException e) {
            throw new LocatorException("Failed to lookup ["+dn+"].", e);
        }
        this.filter         = filter;
        this.searchControls = sc;
        this.pageSize       = pageSize;
        this.log            = log;
        // Must stay last, because initialSearch() reads filter, searchControls, pageSize and log.
        try {
            ne              = initialSearch();
        } catch (LocatorException e) {
            LDAP.closeDirContext(this.ctx);
            throw e;
        }
    }
    
    /* (non-Javadoc)
     * @see net.cp.locator.LocatorNamingEnumeration#close()
     */
    public void close() throws LocatorException {
        String providerURL = null;
        if (log.logDebug()) log.debug("Closed search enumeration.");
        try {
            // ne is null once getNextPage() has run out of pages, and then only the context is
            // left to close.
            if (ne!=null) ne.close();
            providerURL=(String)ctx.getEnvironment().get(Context.PROVIDER_URL);
            ctx.close();
            if (log.logDebug()) {
                log.debug("Closed dir context ["+ctx.hashCode()+"] to ["+
                    providerURL+"].");
            }
        } catch (NamingException e) {
            throw new LocatorException("Failed to close search result "+
                    "fetched from ["+providerURL+"].", e);
        }
    }
    
    /* (non-Javadoc)
     * @see net.cp.locator.LocatorNamingEnumeration#hasMore()
     */
    public boolean hasMore() throws LocatorException {
        try {
            // Reaching the end closes the enumeration, so later calls keep closing the context and
            // keep returning false.
            if (ne==null) {
                this.close();
                return false;
            }
            if (ne.hasMore()) return true;
            
            // The current page is exhausted. Fetching the next page and re-checking repeats until
            // a page has entries or getNextPage() returns null.
            ne = getNextPage();
            return hasMore();
        } catch (NamingException e) {
            throw new LocatorException("Failed to check for more.", e);
        }
    }
    
    /**
     * Pull the raw attributes out of the result and process it.
     * @param result
     *            the raw result to process.
     * @return the processed result.
     */
    protected Object processResult(Object result) throws LocatorException {
        return result;
    }
    
    /**
     * @see LocatorNamingEnumeration#next()
     */
    public Object next() throws LocatorException {
        try {
            // Once all pages are read, this throws the unchecked NoSuchElementException rather
            // than a LocatorException.
            if (ne==null) {
                this.close();
                throw new NoSuchElementException();
            }
            try {
                return processResult(ne.next());
            } catch (NoSuchElementException e) {
                // If no page is left, ne becomes null and the recursive call closes and throws
                // NoSuchElementException.
                ne = getNextPage();
                // should have new values to return now.
                return next();
            }
        } catch (NamingException e) {
            throw new LocatorException("Failed to get next.", e);
        }
    }
    
    /**
     * Set up search controls (if possible) for paging and then perform
     * the search.
     * @return the results of the search.
     */
    protected NamingEnumeration initialSearch() throws LocatorException {
        
        // Paging is only tried on an LdapContext. Any other context, or a server that refuses the
        // control, falls through to the plain search below.
        if (ctx instanceof LdapContext) {
            LdapContext ldapCtx = (LdapContext)ctx;
            
            try {
                try {
                    // A null cookie asks for the first page.
                    ldapCtx.setRequestControls(
                        new Control[] {makePagingControl(pageSize,null)});
                } catch (NamingException e) {
                    // the paging control could not be set up, so clear
                    // the controls and search without them.
                    try {
                        // Clearing the controls lets the search still run, unpaged, when the
                        // paging control cannot be built.
                        ldapCtx.setRequestControls(null);
                    } catch (NamingException e1) {
                        throw new LocatorException(
                            "Failed to remove page controls" ,e);
                    }
                }
                return ldapCtx.search("", filter, searchControls);
            } catch (OperationNotSupportedException e) {
                if (log.logDebug()) log.debug("Search controls not supported.");
                // clear controls
                try {
                    ldapCtx.setRequestControls(null);
                } catch (NamingException e1) {
                    throw new LocatorException(
                        "Failed to remove page controls", e);
                }
            } catch (NamingException e) {
                throw new LocatorException(
                    "Failed to search (using page controls).", e);
            } catch (Throwable t) {
                // clear controls
                try {
                    ldapCtx.setRequestControls(null);
                } catch (NamingException e1) {
                    throw new LocatorException(
                        "Failed to remove page controls", t);
                }
            }
        }
        try {
            return ctx.search("", filter, searchControls);
        } catch (NamingException e) {
            throw new LocatorException(
                "Failed to search (not using page controls).", e);
        }
    }
    
    /**
     *  Gets the next page of search results.  If the current request
     *  has no more results, return null.
     *  @return the results for the new page.
     */
    protected NamingEnumeration getNextPage() throws NamingException {
        // Once done is set, this keeps returning null, so hasMore() and next() stop asking the
        // server.
        if (done) return null;
        
        // only use paging control if ctx is an LdapContext and the server
        // supports the LDAP v3 paged results control.
        if (ctx instanceof LdapContext) {
            LdapContext ldapCtx = (LdapContext)ctx;
            // These are the controls returned by the previous search. A paged-results response
            // among them carries the cookie for the next page.
            Control[] respCtrls = ldapCtx.getResponseControls();
            Class cls = getPagedResultsResponseClass();
            
            for (int i=0; respCtrls!=null && i<respCtrls.length; i++) {
                if (cls.isInstance(respCtrls[i])) {
                    byte[] cookie =
                        this.getCookieFromPagedResponse(cls, respCtrls[i]);
                    // A response without a cookie cannot continue paging, so the loop looks at the
                    // remaining controls.
                    if (cookie==null) continue;
                    
                    try {
                        ldapCtx.setRequestControls(
                            new Control[] {makePagingControl(pageSize,cookie)});
                    } catch (NamingException ee) {
                        if (log.logDebug()) {
                            log.debug("Failed to set up page controls while"+
                                " getting the next page of search results", ee);
                        }
                        // If the next page's controls cannot be set, the remaining results are
                        // given up and the enumeration ends.
                        done = true;
                        return null;
                    }
                    if (log.logDebug()) {
                        log.debug("Getting the next page of search results.");
                    }
                    // Repeating the same search with the cookie attached returns the following
                    // page.
                    return ldapCtx.search("", filter, searchControls);
                }
            }
        }
        if (log.logDebug()) log.debug("Got all search results.");
        // No paged response with a cookie was found: either paging was never active or the server
        // sent no further cookie.
        done = true;
        return null;
    }
    
    /*
     * @see LocatorNamingEnumeration#hasMoreElements()
     */
    public boolean hasMoreElements() {
        try {
            // Enumeration methods cannot throw checked exceptions, so a failure reads as "no more
            // elements".
            return hasMore();
        } catch (LocatorException e) {
            return false;
        }
    }
    
    /*
     * @see LocatorNamingEnumeration#nextElement()
     */
    public Object nextElement() {
        try {
            // A failure here yields null instead of an exception. NoSuchElementException from
            // next() still propagates.
            return next();
        } catch (LocatorException e) {
            return null;
        }
    }
    
    
    /**
     * Constructs a paging control using either <code>javax.naming.ldap.
     * PagedResultsControl</code> or <code>com.sun.jndi.ldap.ctl.
     * PagedResultsControl</code> (depending upon whether we are using jdk
     * 1.4 or not).
     * @param pageSize
     *            number of search results per page.
     * @param cookie
     *            from last result (is null for first page.)
     * @return the new paged-results control.
     * @throws NamingException if problems occur with control
     */
    private Control makePagingControl(int pageSize, byte[] cookie)
            throws NamingException {
        byte[] theCookie;
        // The control needs a non-null cookie, so the first page sends an empty one.
        if (cookie==null) theCookie = new byte[0];
        else theCookie = cookie;
        try {
            Class cls = null;
            // if the jre is 1.4 or more, the following will work
            try {
                // Loading by name keeps the class free of a compile-time link to either provider,
                // whichever one the runtime has.
                cls = Class.forName("javax.naming.ldap.PagedResultsControl");
            } catch (Throwable t) {
                // this will work with jre 1.3.1
                cls =
                    Class.forName("com.sun.jndi.ldap.ctl.PagedResultsControl");
            }
            Class[] partypes = new Class[3];
            partypes[0] = int.class;
            partypes[1] = byte[].class;
            partypes[2] = boolean.class;
            Constructor ct = cls.getConstructor(partypes);
            Object[] arglist = new Object[3];
            arglist[0] = new Integer(pageSize);
            // The third argument marks the control as critical.
            arglist[1] = theCookie; arglist[2] = new Boolean(true);
            return (Control)ct.newInstance(arglist);
        } catch (Throwable t) {
            if (log.logDebug()) log.debug("makePagingControl error", t);
            // Every failure is wrapped as a NamingException with the original as root cause, so
            // callers handle it like any directory error.
            NamingException ee = new NamingException();
            ee.setRootCause(t);
            throw ee;
        }
    }
    
    /**
     * Return the class corresponding to the response control of a
     * paged-results control.  Uses either <code>javax.naming.ldap.
     * PagedResultsResponseControl</code> or <code>com.sun.jndi.ldap.ctl.
     * PagedResultsResponseControl</code> (depending upon whether we are using
     * jdk 1.4 or not).
     */
    private Class getPagedResultsResponseClass() throws NamingException {
        Class cls = null;
        try {
            try {
                cls = Class.forName(
                    "javax.naming.ldap.PagedResultsResponseControl");
            } catch (Throwable t) {
                // Fallback for runtimes without the javax.naming.ldap class.
                cls = Class.forName(
                    "com.sun.jndi.ldap.ctl.PagedResultsResponseControl");
            }
            return cls;
        } catch (Throwable t) {
            if (log.logDebug()) {
                log.debug("getPagedResultsResponseClass error", t);
            }
            NamingException ee = new NamingException();
            ee.setRootCause(t);
            throw ee;
        }
    }
    
    /**
     * Pulls a cookie out of a paged-results response.
     */
    private byte[] getCookieFromPagedResponse(Class cls, Control ctrl)
            throws NamingException {
        try {
            // Called reflectively because the response class is chosen at run time.
            Method meth = cls.getMethod("getCookie", (Class[])null);
            return (byte[])meth.invoke(ctrl, (Object[])null);
        } catch (Throwable t) {
            if (log.logDebug()) log.debug("getCookie error", t);
            NamingException ee = new NamingException();
            ee.setRootCause(t);
            throw ee;
        }
    }
}
