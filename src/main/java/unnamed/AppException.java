/*
 * Checked application error, with an optional message describing the failure.
 */
package unnamed;

public class AppException extends java.lang.Exception {

    public AppException(String message) {
        super(message);
    }

    public AppException() {
    }

}
