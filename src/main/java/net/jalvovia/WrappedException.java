/*
 * Checked exception carrying a message and an underlying cause, which getCause returns.
 */
package net.jalvovia;

public class WrappedException extends Exception {
    private Throwable cause;
    
    public WrappedException(String message, Throwable t) {
        super(message);
        cause = t;
    }
    
    public Throwable getCause() {
        return cause;
    }
}
