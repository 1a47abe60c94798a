package unnamed;

import sasl.Jid;
import tasks.AsyncTask2;
import util.PhoneNormalizer;
import util.StringUtils;

/**
 * Model of adding a contact by phone number: the number is looked up on the product's server,
 * then the user gives the contact an alias.
 * States: 1 enter number, 2 searching, 3 already a contact, 4 not registered, 5 failed,
 * 7 invitation sent, 8 added, 10 found (enter alias).
 */
public class PhoneVerificationModel extends WeakObservable implements ContactViewModel {
    private final Account2 account;
    private final RequestState routeBack;
    private final RequestState routeDone;
    private String phone;
    private String countryCode;
    private String alias;
    private int state = 1;
    private AsyncTask2 search;

    public PhoneVerificationModel(Account2 account, RequestState routeBack, RequestState routeDone) {
        this.account = account;
        this.routeBack = routeBack;
        this.routeDone = routeDone;
        if (account.getPhoneCode() > 0) {
            this.countryCode = String.valueOf(account.getPhoneCode());
        }
    }

    public Account2 getAccount() {
        return account;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
        notifyObservers();
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
        notifyObservers();
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
        notifyObservers();
    }

    public boolean isAliasValid() {
        return !StringUtils.isBlank(alias);
    }

    public boolean isPhoneNumberValid() {
        try {
            return PhoneNormalizer.isValidNumber(Integer.parseInt(countryCode), phone);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // the number in international form (digits only)
    public String getFirstRoute() {
        return PhoneNormalizer.normalize(Integer.parseInt(countryCode), phone);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        if (this.state != state) {
            this.state = state;
            notifyObservers();
        }
    }

    public void search() {
        final Jid jid = new Jid(getFirstRoute() + "@" + account.getServer());
        if (ConnectionManager.getSettings(account).openSession(jid) != null) {
            setState(3);
            return;
        }
        try {
            ServerClient client = (ServerClient) ServiceContainer.resolve(ServerClient.class);
            setState(2);
            search = client.startRequest(getFirstRoute(), "lookup", AppConfig.serverUrl, 30000,
                    new GroupFetchCallback(this, client), null);
        } catch (IllegalAccessException | InstantiationException e) {
            setState(5);
        }
    }

    public void cancelSearch() {
        if (search != null) {
            search.cancel();
            search = null;
        }
        setState(1);
    }

    @Override
    public RequestState getRouteBack() {
        return routeBack;
    }

    @Override
    public boolean isReady() {
        return state == 10;
    }

    @Override
    public RequestState getRouteHome() {
        return routeBack;
    }

    @Override
    public RequestState getRouteAdd() {
        return routeDone;
    }

    @Override
    public RequestState getRouteEdit() {
        return routeDone;
    }

    // the done route (after the contact was added) goes on to the back route
    @Override
    public RequestState getRouteRemove() {
        routeDone.getOptions().put("routeBack", routeBack);
        return routeDone;
    }

    @Override
    public boolean isGroupMode() {
        return false;
    }

    @Override
    public boolean isSearchMode() {
        return state == 2;
    }

    // asked by the back command (SessionCommand): a back route is set
    @Override
    public boolean isLoading() {
        return routeBack != null;
    }

    @Override
    public boolean isSaveEnabled() {
        return isAliasValid();
    }

    // asked by the done command (DeleteCommand): a done route is set
    @Override
    public boolean isDeleteEnabled() {
        return routeDone != null;
    }
}
