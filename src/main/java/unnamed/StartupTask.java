package unnamed;

/**
 * A route+state pair that opens a contact and then attaches
 * the configured request state to the app host.
 */
public class StartupTask implements Route {
    private Account2 store;
    private Contact request;
    private String[] args;
    private RequestState session;

    public StartupTask(Account2 store, Contact request, String[] args, RequestState internal) {
        this.store = store;
        this.request = request;
        this.args = args;
        this.session = internal;
    }

    /**
     * Navigate to the specified contact with args using the
     * connection manager, and route using the internal request state.
     *
     * @param c The input context (app host)
     */
    public void navigate(ApplicationHost c) throws AppException {
        // The contact is sent before the state is attached. If sending throws AppException, the
        // host never receives the request state.
        ConnectionManager.getSettings(store).sendNewContact(request, request.getName2(), args);
        c.attachRequestState(session);
    }
}
