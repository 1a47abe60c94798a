package unnamed;

/**
 * Parameterized interface that can be used to wrap
 * up state on the presentation tier into command objects
 * (command style), or to fill out the implementation of a
 * state object action (command state, etc)
 */
public abstract class ParameterizedCommand extends CommandBase {

    /**
     * Executes the business logic configured
     * by 'this' with the specified input params.
     *
     * @param input
     */
    public abstract void run(ValueProvider input);

    /**
     * @param input The input arguments
     * @return A toggle used to determine if the command can be executed or not.
     */
    public abstract boolean canRun(ValueProvider input);
}
