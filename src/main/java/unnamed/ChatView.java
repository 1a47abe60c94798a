package unnamed;

/**
 * View of the account's avatar screen (ContactPresenter).
 */
public interface ChatView extends ObservableState {
    void setConnectAction(ExecutableCommand command);

    void setConnectionStateTask(ExecutableCommand command);

    void setCloseListener(ExecutableCommand command);

    void setErrorListener(ParameterizedCommand command);
}
