package unnamed;

/**
 * What a route controller hands back for a request: a screen (ViewPresenter) or a task run on the host.
 */
public interface Route {
    public void navigate(ApplicationHost host) throws AppException;
}
