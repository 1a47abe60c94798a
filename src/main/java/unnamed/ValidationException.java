package unnamed;

/**
 * An instance of AppException that can be used to communicate
 * validation errors.
 */
public class ValidationException extends AppException {

    /**
     * Validation failure with no message; getMessage() returns null.
     */
    public ValidationException() {
        super();
    }

    public ValidationException(String message) {
        super(message);
    }
}
