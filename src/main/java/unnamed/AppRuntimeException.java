package unnamed;

/**
 * Unchecked application error, useful where declaring
 * checked exceptions up the pipeline is impractical.
 */
public class AppRuntimeException extends RuntimeException {
}
