/*
 * Observable view state onto which a presenter binds home, edit, view, send and toggle commands,
 * plus a parameterized item listener.
 */
package unnamed;

public interface CommandBindings
	extends ObservableState
{
	public void bindHomeCommand(ExecutableCommand command);
	public void bindEditCommand(ExecutableCommand command);
	public void bindViewCommand(ExecutableCommand command);
	public void bindSendCommand(ExecutableCommand command);
	public void bindToggleCommand(ExecutableCommand command);
	public void bindItemListener(ParameterizedCommand command);
}
