package unnamed;

/**
 * Message listener.
 */
public interface ChatMessageListener extends ObservableState {
    void onEventM(ExecutableCommand event);
    void onEventA(ExecutableCommand event);
    void onEventE(ExecutableCommand event);
    void onEventH(ExecutableCommand event);
    void onEventD(ExecutableCommand event);
    void onEventF(ExecutableCommand event);
    void onEventC(ExecutableCommand event);
    void onEventB(ExecutableCommand event);
    void onEventG(ExecutableCommand event);
}
