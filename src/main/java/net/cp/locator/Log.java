package net.cp.locator;

/**
 * Simple logging framework for Locator. You can plug in other implementations of Log
 * that re-route to your own framework used in your application.
 *
 */
public interface Log {
    
    /**
     * Is Error logging enabled.
     */
    public boolean logError();
    
    /**
     * Logs an error string.
     */
    public void error(String error);
    
    /**
     * Is warning logging enabled.
     */
    public boolean logWarning();
    
    /**
     * Logs a warning string.
     */
    public void warning(String warning);
    
    /**
     * Is debug logging enabled.
     */
    public boolean logDebug();
    
    /**
     * Logs a debug string.
     */
    public void debug(String debug);
    
    /**
     * Logs a debug string and a stack trace from Throwable.
     */
    public void debug(String debug, Throwable t);
}
