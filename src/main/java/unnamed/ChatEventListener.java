package unnamed;

/**
 * Chat event listener.
 */
public interface ChatEventListener extends ObservableState {
    void onEventE(ExecutableCommand event);
    void onEventJ(ExecutableCommand event);
    void onEventK(ExecutableCommand event);
    void onEventI(ExecutableCommand event);
}
