/*
 * Checked error declared by ServiceRegistry.lookup, with an optional message.
 */
package unnamed;

public class LookupException extends Exception {
    public LookupException() {
        super();
    }

    public LookupException(String message) {
        super(message);
    }
}
