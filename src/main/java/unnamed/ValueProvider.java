package unnamed;

/**
 * Wraps existing functionality for providing a value.
 */
public interface ValueProvider {
    /**
     * Supplies the argument handed to ParameterizedCommand.run and canRun.
     */
    public Object getValue();
}
