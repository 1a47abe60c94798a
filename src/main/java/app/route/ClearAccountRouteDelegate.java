package app.route;

import unnamed.AppConfig;
import unnamed.ApplicationHost;
import unnamed.ConversationStore;
import unnamed.MutableAccount;
import unnamed.RequestState;
import unnamed.Route;

/**
 * Stores the given (cleared) accounts, then goes on to the next route.
 */
public class ClearAccountRouteDelegate implements Route {
    private final MutableAccount account;
    private final MutableAccount account2;
    private final RequestState next;

    public ClearAccountRouteDelegate(MutableAccount account, MutableAccount account2, RequestState next) {
        this.account = account;
        this.account2 = account2;
        this.next = next;
    }

    @Override
    public void navigate(ApplicationHost host) {
        ConversationStore roster = AppConfig.getInstance().getRoster();
        if (account != null) {
            roster.saveSession(account);
        }
        if (account2 != null) {
            roster.saveSession(account2);
        }
        if (next != null) {
            host.attachRequestState(next);
        }
    }
}
