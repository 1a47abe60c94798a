package unnamed;

/**
 * Parameterless interface that can
 * be used to wrap up state on the presentation tier into
 * command objects (command style), or to fill out the
 * implmentation of a state object action (command state, etc)
 */
public abstract class ExecutableCommand extends CommandBase {

    /**
     * Executes the business logic configured by 'this'.
     */
    public abstract void execute();

    /**
     * Check to see if the command can be executed.
     *
     * @return A toggle used to determine if the command even
     *         needs to take place.
     */
    public abstract boolean canExecute();
}
