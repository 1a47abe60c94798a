/*
 * Callback that CommandBase.update invokes on each registered listener after a command changes.
 */
package unnamed;

public interface CommandListener {
    public void onCommandUpdated(CommandBase cb);
}
