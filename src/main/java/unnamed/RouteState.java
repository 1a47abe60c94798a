package unnamed;

import sasl.Jid;
import tasks.AsyncTask2;
import util.ArgsBundle;
import util.PhoneNormalizer;
import util.StringUtils;

/**
 * The phone-number registration wizard: the account's number and activation code are verified by the product's
 * server (Sender), then the subscription of the verified number is loaded (TaskFactory) and put into the account.
 * States: 0 enter number, 1 verifying, 6 cancelled, 9 failed, 10 sending failed, 11 session refused,
 * 12 not verified, 13 loading the subscription, 14 loading timed out, 15 loading failed, 16 registered.
 */
public class RouteState extends WeakObservable {
    final Object lock = new Object();
    int state;
    AsyncTask2 connectTask;
    AsyncTask2 subscriptionTask;
    // the verified activation code and number
    String host;
    String user;
    Session subscription;
    MutableAccount contact;
    Sender session;

    private MutableAccount contactFilter;
    private String nickname;
    private String countryCode;
    private String groupName;
    private RequestState routeBack;
    private RequestState routeForward;

    public void setContactFilter(MutableAccount contactFilter) {
        this.contactFilter = contactFilter;
        this.contact = contactFilter != null ? contactFilter : MutableAccount.createPartnerAccount();
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setRouteBack(RequestState routeBack) {
        this.routeBack = routeBack;
    }

    public void setRouteForward(RequestState routeForward) {
        this.routeForward = routeForward;
    }

    public int getState() {
        return state;
    }

    void setState(int state) {
        synchronized (lock) {
            this.state = state;
        }
        notifyObservers();
    }

    private boolean isBusy() {
        return state == 1 || state == 13;
    }

    // the account's number in international form
    private String getNumber() {
        String local = new Jid(contact.getUsername()).getLocalPart();
        return PhoneNormalizer.normalize(Integer.parseInt(countryCode), local);
    }

    public boolean canStart() {
        try {
            return state == 0 && !StringUtils.isEmpty(contact.getPassword())
                    && PhoneNormalizer.isValidNumber(Integer.parseInt(countryCode),
                    new Jid(contact.getUsername()).getLocalPart());
        } catch (RuntimeException e) {
            return false;
        }
    }

    // sends the number and its activation code to the server
    public void start() {
        synchronized (lock) {
            session = new BooleanRequest();
            setState(1);
            connectTask = session.send(contact.getPassword(), getNumber(), 60000, new ConnectionStateListener(this, session));
        }
    }

    void handleStatusCode(String code) {
        Log2.info("Phone verification status " + code);
        notifyObservers();
    }

    // the number is verified: load its subscription (an account already registered renews its token)
    void startSession(String code, String msisdn) throws Throwable {
        TaskFactory loader = (TaskFactory) ServiceContainer.resolve(TaskFactory.class);
        setState(13);
        if (contactFilter != null && contactFilter.getAccountKey() != 0) {
            subscriptionTask = loader.createUploadTask(AppConfig.serverUrl, msisdn, code, 0,
                    new SubscriptionLoadCallback(this, loader, contact.getUsername()), 0, 30000);
        } else {
            subscriptionTask = loader.createDownloadTask(AppConfig.serverUrl, msisdn, code, nickname, 0,
                    new SubscriptionLoader(this, loader, code), 0, 30000);
        }
    }

    // puts the loaded subscription into the account
    void load(String token, MutableAccount account, String password) {
        account.setUsername(user);
        account.setPassword(StringUtils.isEmpty(password) ? token : password);
        if (!StringUtils.isEmpty(nickname)) {
            account.setNickname(nickname);
        }
        account.setCountryCode(Integer.parseInt(countryCode));
        if (!StringUtils.isEmpty(groupName)) {
            account.addTag(groupName);
        }
    }

    void updateSubscription(String jid, Sender sender, String token) {
        Log2.info("Subscription token " + (StringUtils.isEmpty(token) ? "not renewed" : "renewed") + " for " + jid);
        if (!StringUtils.isEmpty(token)) {
            contact.setPassword(token);
        }
    }

    void onSubscriptionFailed() {
        setState(15);
    }

    public boolean canCancel() {
        return isBusy();
    }

    public void cancel() {
        synchronized (lock) {
            AsyncTask2 task = state == 1 ? connectTask : subscriptionTask;
            if (task != null) {
                task.cancel();
            }
            connectTask = null;
            subscriptionTask = null;
            setState(6);
        }
    }

    public boolean canRetry() {
        return state >= 9 && state <= 12 || state == 14 || state == 15;
    }

    public void retry() {
        synchronized (lock) {
            if (state == 14 || state == 15) {
                try {
                    startSession(host, user);
                } catch (Throwable e) {
                    Log2.error("Subscription load failed", e);
                    setState(15);
                }
            } else if (canRetry()) {
                setState(0);
                if (canStart()) {
                    start();
                }
            }
        }
    }

    // back from a result to entering the number
    public boolean canGoBack() {
        return state != 0 && state != 16 && !isBusy();
    }

    public void goBack() {
        setState(0);
    }

    // starts over with the account given
    public boolean canReset() {
        return !isBusy();
    }

    public void reset() {
        synchronized (lock) {
            host = null;
            user = null;
            subscription = null;
            setContactFilter(contactFilter);
            setState(0);
        }
    }

    // stores the registered account in the account list
    public void save() {
        if (state == 16) {
            AppConfig.getInstance().getRoster().saveSession(contact);
        }
    }

    public boolean canNavigate() {
        return state == 16 && routeForward != null;
    }

    public RequestState getRoute() {
        routeForward.getOptions().put("account", contact);
        return routeForward;
    }

    public RequestState getRouteBack() {
        return isBusy() ? null : routeBack;
    }

    // the country-code picker, given what it needs to come back here
    public RequestState getCountryCodeRoute() {
        ArgsBundle args = new ArgsBundle().put("account", contact).put("nickname", nickname)
                .put("country code", countryCode).put("group", groupName)
                .put("routeBack", routeBack).put("routeForward", routeForward);
        return new RequestState(Routes.routeSetup, RouteIds.selectCountryCodeRoute, args);
    }
}
