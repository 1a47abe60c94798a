/*
 * Extends ObservableState with setters through which a caller hands in the executable commands for
 * the chat screen's actions.
 */
package unnamed;

/**
 * Chat event listener.
 */
public interface ChatEventListener extends ObservableState {
    void setDiagnosticSetupCommand(ExecutableCommand event);
    void setPrivacyPolicyCommand(ExecutableCommand event);
    void setOpenChatCommand(ExecutableCommand event);
    void setDisconnectCommand(ExecutableCommand event);
}
