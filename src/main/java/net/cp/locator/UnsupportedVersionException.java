package net.cp.locator;

/**
 * Indicates that the wrong version of software is being used.
 */
public class UnsupportedVersionException extends LocatorException {
    
    /**
     * Constructs superclass.
     */
    public UnsupportedVersionException() {
        // As a LocatorException, this can be thrown wherever one is declared and is caught by the
        // same handlers.
        super();
    }
    
    /**
     * Sets up exception to have a message - constructs superclass.
     * @param msg the exception message.
     */
    public UnsupportedVersionException(String msg) {
        super(msg);
    }
    
    /**
     * Sets up nested exception - constructs superclass.
     * @param cause the nested/root cause exception.
     */
    public UnsupportedVersionException(Throwable cause) {
        super(cause);
    }
    
    /**
     * Sets up exception to have another nested exception and an optional
     * message - talks to superclass constructor.
     * @param msg the exception message.
     * @param cause the nested exception.
     */
    public UnsupportedVersionException(String msg, Throwable cause) {
        // The cause is handed to the superclass so it stays attached to this exception.
        super(msg, cause);
    }
}
