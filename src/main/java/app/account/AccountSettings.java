/*
 * Loads the first roster conversation of type AccountTypes.typeCount, opens a session on it, and
 * caches its created time as the balance, along with the poll interval and FTP flag from
 * AppConfig. Setters write back at once: the balance goes to the account, and the other two values
 * go to AppConfig followed by save. getFirstRoute bundles the account and nextRoute into a
 * preferences route.
 */
package app.account;

import java.util.List;

import unnamed.Account2;
import unnamed.AccountTypes;
import unnamed.AppConfig;
import unnamed.ConversationStore;
import unnamed.MutableAccount;
import unnamed.RequestState;
import unnamed.RouteIds;
import unnamed.Routes;
import unnamed.WeakObservable;

import util.ArgsBundle;

/**
 * Provides account details and the route to edit them.
 */
public class AccountSettings extends WeakObservable implements BalanceSource {

    private MutableAccount account;
    private RequestState nextRoute;
    private RequestState returnRoute;
    private long balance;
    private long lastUpdated;
    private boolean notificationsEnabled;

    public AccountSettings() {
        load();
    }

    private void load() {
        // just use primary account
        AppConfig appConfig = AppConfig.getInstance();
        ConversationStore store = appConfig.getRoster();

        List<Account2> list = store
                .getConversationsByType(AccountTypes.typeCount);
        // Requires at least one entry; an empty list makes get(0) throw IndexOutOfBoundsException.
        Account2 account2 = list.get(0);

        account = store.openSession(account2);

        // Without a session the balance stays 0 and hasAccount reports false.
        if (account != null) {
            balance = account.getCreatedTime();
        }
        lastUpdated = appConfig.getPollInterval();
        notificationsEnabled = appConfig.isFtpEnabled();
    }

    public long getBalance() {
        return balance;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    @Override
    public boolean hasNextRoute() {
        // Both this and getNextRoute use returnRoute; nextRoute is carried only inside
        // getFirstRoute's argument bundle.
        return returnRoute != null;
    }

    @Override
    public RequestState getNextRoute() {
        return returnRoute;
    }

    @Override
    public boolean hasAccount() {
        return account != null;
    }

    @Override
    public void setBalance(long balance) {
        this.balance = balance;
        // Needs an open account; a null account throws NullPointerException after the field has
        // already changed.
        account.setCreatedTime(this.balance);
    }

    @Override
    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;

        AppConfig.getInstance().setPollInterval(this.lastUpdated);
        AppConfig.getInstance().save();
    }

    @Override
    public boolean isAvailable() {
        // Always true, like isEnabled.
        return true;
    }

    @Override
    public RequestState getFirstRoute() {
        // Built fresh on each call, so it reflects the latest setNextRoute.
        ArgsBundle args = new ArgsBundle().put("account", account).put(
                "next route", nextRoute);
        RequestState result = new RequestState(Routes.routePreferences,
                RouteIds.saveSettingsRoute, args);

        return result;
    }

    public void setNextRoute(RequestState nextRoute) {
        this.nextRoute = nextRoute;
    }

    public void setReturnRoute(RequestState returnRoute) {
        this.returnRoute = returnRoute;
    }

    public void setNotificationsEnabled(boolean notificationsEnabled) {
        // AppConfig is written and saved only on a real change, but observers are notified on
        // every call.
        if (this.notificationsEnabled != notificationsEnabled) {
            this.notificationsEnabled = notificationsEnabled;
            AppConfig.getInstance().setFtpEnabled(this.notificationsEnabled);
            AppConfig.getInstance().save();
        }
        this.notifyObservers();
    }

    public boolean isNotificationsEnabled() {
        return this.notificationsEnabled;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
