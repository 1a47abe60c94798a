/*
 * Backs a settings screen for the first roster conversation of type AccountTypes.typeCount;
 * construction opens a session on it and caches several account flags and AppConfig values.
 * Account-backed setters write straight to the open MutableAccount, and AppConfig-backed setters
 * write and save at once; none notify observers. Route getters either build fresh RequestState
 * objects for preferences, wipe confirmation and the support chat, or return routes injected by
 * setters. On the way out, the continue and back routes also get routeBack and account options
 * added.
 */
package app.flow;

import java.util.List;

import sasl.Jid;

import app.account.RouteSource;

import unnamed.Account2;
import unnamed.AccountTypes;
import unnamed.AppConfig;
import unnamed.Contact;
import unnamed.ConnectionManager;
import unnamed.ContactsManager;
import unnamed.ConversationStore;
import unnamed.LocalizedStrings;
import unnamed.MutableAccount;
import unnamed.RequestState;
import unnamed.RouteIds;
import unnamed.Routes;
import unnamed.WeakObservable;

import util.ArgsBundle;

public class AccountFlow extends WeakObservable implements RouteSource {

    private long limit;
    private long lastSync;
    private boolean autoRenew;
    private boolean notifyOn;
    private boolean supportEnabled;
    private boolean planEnabled;

    private MutableAccount account;

    // routes
    private RequestState nextRoute;
    private RequestState routeOnFail;
    private RequestState routeOnError;
    private RequestState pendingRoute;
    private RequestState supportRoute;
    private RequestState continueRoute;
    private RequestState mainRoute;

    private boolean locked;

    public AccountFlow() {
        initState();
    }

    private void initState() {
        AppConfig appConfig = AppConfig.getInstance();
        ConversationStore store = appConfig.getRoster();

        List<Account2> list = store
                .getConversationsByType(AccountTypes.typeCount);
        // Requires at least one entry; an empty list makes get(0) throw IndexOutOfBoundsException.
        Account2 account2 = list.get(0);

        account = store.openSession(account2);

        // With no session the account fields keep their defaults, false and 0, and canContinue
        // reports false.
        if (account != null) {
            autoRenew = account.isAutoRenew();
            notifyOn = account.isNotifyOn();

            limit = account.getCreatedTime();
        }

        supportEnabled = appConfig.isAutoLogin();
        planEnabled = appConfig.isSaveOnChange();
        lastSync = appConfig.getPollInterval();
        // locked is read from the FTP flag only here; no setter changes it afterwards.
        locked = appConfig.isFtpEnabled();

    }

    public boolean isAutoRenew() {
        return autoRenew;
    }

    public void setAutoRenew(boolean autoRenew) {
        this.autoRenew = autoRenew;
        // Writes to the remember-password setting of the open account; a null account throws
        // NullPointerException after the field changes.
        account.setRememberPassword(this.autoRenew);
    }

    public boolean isNotifyOn() {
        return notifyOn;
    }

    public void setNotifyOn(boolean notifyOn) {
        this.notifyOn = notifyOn;
        account.setSendPresence(this.notifyOn);
    }

    public boolean isSupportEnabled() {
        return supportEnabled;
    }

    public void setSupportEnabled(boolean supportEnabled) {
        this.supportEnabled = supportEnabled;
        AppConfig.getInstance().setAutoLogin(this.supportEnabled);
        AppConfig.getInstance().save();
    }

    public void setLimit(long limit){
        this.limit = limit;
        // limit is stored as the account's created time, the same value AccountSettings uses as
        // its balance.
        account.setCreatedTime(this.limit);
    }

    public void setLastSync(long lastSync) {
        this.lastSync = lastSync;
        AppConfig.getInstance().setPollInterval(this.lastSync);
        AppConfig.getInstance().save();
    }

    @Override
    public RequestState getFirstRoute() {
        // Built fresh on each call, so the current nextRoute and account are bundled at call time.
        ArgsBundle args = new ArgsBundle().put("account", account).put(
                "next route", nextRoute);
        RequestState result = new RequestState(Routes.routePreferences,
                RouteIds.saveSettingsRoute, args);

        return result;
    }

    @Override
    public boolean hasFirstRoute() {
        // Always true, as is hasSecondRoute, because both routes are built on demand.
        return true;
    }

    public void setNextRoute(RequestState nextRoute) {
        this.nextRoute = nextRoute;
    }

    @Override
    public RequestState getSecondRoute() {
        // The confirm-wipe route carries null options rather than an empty bundle.
        RequestState result = new RequestState(Routes.routePreferences, RouteIds.confirmWipeRoute, null);
        return result;
    }

    @Override
    public boolean hasSecondRoute() {
        return true;
    }

    public void setRouteOnFail(RequestState routeOnFail) {
        this.routeOnFail = routeOnFail;
    }

    public void setRouteOnError(RequestState routeOnError) {
        this.routeOnError = routeOnError;
    }

    public void setPendingRoute(RequestState pendingRoute) {
        this.pendingRoute = pendingRoute;
    }

    @Override
    public RequestState getThirdRoute() {
        return routeOnFail;
    }

    public void setSupportRoute(RequestState supportRoute) {
        this.supportRoute = supportRoute;
    }

    @Override
    public boolean hasThirdRoute() {
        // Returns true even while routeOnFail is unset, in which case getThirdRoute returns null.
        return true;
    }

    public void setContinueRoute(RequestState continueRoute) {
        this.continueRoute = continueRoute;
    }

    public void setPlanEnabled(boolean planEnabled) {
        this.planEnabled = planEnabled;
        AppConfig.getInstance().setSaveOnChange(this.planEnabled);
        AppConfig.getInstance().save();
    }

    @Override
    public RequestState getFourthRoute() {
        return routeOnError;
    }

    public void setMainRoute(RequestState mainRoute) {
        this.mainRoute = mainRoute;
    }

    @Override
    public boolean isFeatureEnabled() {
        // True exactly when the fourth route, routeOnError, has been set.
        return routeOnError != null;
    }

    @Override
    public RequestState getFifthRoute() {
        // chat route to the support contact, adding the contact if it is missing
        Jid fromJid = new Jid(AppConfig.supportJid);
        // The support contact is looked up under the first account; getFirstAccount is called
        // again when building the route arguments.
        Account2 account = AppConfig.getInstance().getFirstAccount();
        ContactsManager contactRoaster = ConnectionManager.getSettings(account);
        Contact contact = contactRoaster.openSession(fromJid);

        // A missing contact is added through postMessages with the localized support label, and a
        // local Contact with the same label is used for this route without another lookup.
        if (contact == null) {
            ConnectionManager.getSettings(account).postMessages(fromJid, LocalizedStrings.getString("label.support"), null);
            contact = new Contact(fromJid, LocalizedStrings.getString("label.support"));
        }
        // routeBack points to the preferences index route, so leaving the chat returns to
        // settings.
        RequestState chatRoute = new RequestState(Routes.routeChat,
                RouteIds.chatRoute, new ArgsBundle()
                .put("account",
                        AppConfig.getInstance().getFirstAccount())
                .put("contact", contact)
                .put("routeBack",
                        new RequestState(Routes.routePreferences,
                                RouteIds.indexRoute, new ArgsBundle())));
        return chatRoute;
    }

    @Override
    public boolean hasPendingRoute() {
        return pendingRoute != null;
    }

    @Override
    public RequestState getPendingRoute() {
        return pendingRoute;
    }

    @Override
    public RequestState getSupportRoute() {
        return supportRoute;
    }

    @Override
    public boolean hasSupportRoute() {
        return supportRoute != null;
    }

    public boolean isLocked() {
        return this.locked;
    }

    @Override
    public boolean canContinue() {
        // getContinueRoute depends on this check: it dereferences continueRoute and uses account.
        return continueRoute != null && account != null;
    }

    @Override
    public RequestState getContinueRoute() {
        // These puts change the stored route's own options on each call, overwriting the same two
        // keys.
        continueRoute.getOptions().put("routeBack", new RequestState(Routes.routePreferences, RouteIds.indexRoute, new ArgsBundle()));
        continueRoute.getOptions().put("account", account);
        return continueRoute;
    }

    @Override
    public RequestState getBackRoute() {
        // mainRoute must be set first; isBackEnabled reports true regardless, so a null mainRoute
        // throws here.
        mainRoute.getOptions().put("routeBack", new RequestState(Routes.routePreferences, RouteIds.indexRoute, new ArgsBundle()));
        return mainRoute;
    }

    @Override
    public boolean isBackEnabled() {
        return true;
    }

    public boolean isPlanEnabled() {
        return this.planEnabled;
    }
}
