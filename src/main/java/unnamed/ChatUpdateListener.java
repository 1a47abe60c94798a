/*
 * Extends ObservableState with two callbacks, one taking a ParameterizedCommand and one an
 * ExecutableCommand.
 */
package unnamed;

/**
 * Chat update listener.
 */
public interface ChatUpdateListener extends ObservableState {
    void onEventK(ParameterizedCommand command);
    void onEventH(ExecutableCommand command);
}
