package app.route;

import unnamed.AppConfig;
import unnamed.ApplicationHost;
import unnamed.MutableAccount;
import unnamed.RequestState;
import unnamed.Route;

/**
 * Stores an edited account in the account list, then goes on to the next route.
 */
public class SaveAccountRouteDelegate implements Route {
    private final MutableAccount account;
    private final RequestState next;

    public SaveAccountRouteDelegate(MutableAccount account, RequestState next) {
        this.account = account;
        this.next = next;
    }

    @Override
    public void navigate(ApplicationHost host) {
        AppConfig.getInstance().getRoster().saveSession(account);
        host.attachRequestState(next);
    }
}
