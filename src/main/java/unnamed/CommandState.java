/*
 * Observable state that adds, removes, executes and refreshes executable commands.
 */
package unnamed;

public interface CommandState extends ObservableState {

    public void addCommand(ExecutableCommand cb );

    public void removeCommand(ExecutableCommand cb);

    public void executeCommand(ExecutableCommand cb);

    public void refreshCommand(ExecutableCommand cb);

}
