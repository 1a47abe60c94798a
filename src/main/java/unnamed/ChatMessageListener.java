/*
 * Extends ObservableState with setters that take an ExecutableCommand for each message-screen
 * action, such as cancel, retry or save, so the view can trigger commands without knowing what
 * they do.
 */
package unnamed;

/**
 * Message listener.
 */
public interface ChatMessageListener extends ObservableState {
    void setCancelCommand(ExecutableCommand event);
    void setDismissCommand(ExecutableCommand event);
    void setOpenDetailOommand(ExecutableCommand event);
    void setResetCommand(ExecutableCommand event);
    void setDoneCommand(ExecutableCommand event);
    void setGoBackCommand(ExecutableCommand event);
    void setOpenSearchCommand(ExecutableCommand event);
    void setRetryCommand(ExecutableCommand event);
    void setSaveCommand(ExecutableCommand event);
}
