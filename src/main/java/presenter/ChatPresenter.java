package presenter;

import util.ArgsBundle;

import app.groupchat.Affiliation;
import app.groupchat.GroupChat;

import sasl.Jid;

import unnamed.Account2;
import unnamed.AccountStatusListener;
import unnamed.AccountStatusTracker;
import unnamed.AccountTypes;
import unnamed.AppConfig;
import unnamed.ChatHistoryStore;
import unnamed.ChatSessionService;
import unnamed.ConnectionManager;
import unnamed.Contact;
import unnamed.Contact2;
import unnamed.GroupChatRepository;
import unnamed.AccountListener;
import unnamed.RepositoryHolder;
import unnamed.Repository;
import unnamed.RequestState;
import unnamed.RouteIds;
import unnamed.Routes;
import unnamed.ServiceContainer;
import unnamed.ViewHandler;
import unnamed.WeakObservable;

/**
 * The ChatPresenter contains the common, non-platform specific logic of the application.
 */

public class ChatPresenter extends WeakObservable implements AccountStatusListener, AccountListener {

    /**
     * This is static, so it is shared by every ChatPresenter. Each constructor call with a valid
     * mode overwrites it for all instances.
     */
    private static int viewMode;

    /**
     * Online status of the primary account
     */
    private AccountStatusTracker.ConnectionState status;

    // Request states for the views. These are returned to allow the calling function to change to the given view.
    private RequestState newChatView;
    private RequestState contactView;
    private RequestState incomingCallView;
    private RequestState contactDetailView;
    private RequestState accountView;
    private RequestState accountContactView;
    private RequestState accountContactEditView;
    private RequestState accountContactRemoveView;
    private RequestState accountOnlyView;
    private RequestState chatListView;
    private RequestState accountMsisdnView;
    private RequestState blockedView;
    private RequestState routeBackView;
    private RequestState accountContactAltView;
    private RequestState accountContactSecondView;
    private RequestState accountContactThirdView;
    private RequestState contactInfoView;
    private RequestState accountsView;

    /**
     * Only the array reference is final. accountRenamed replaces its elements in place.
     */
    private final Account2[] accounts;

    private ViewHandler[] services;
    private ChatHistoryStore[] protocols;
    protected ChatSessionService[] transports;

    private AccountStatusTracker presence;

    private GroupChatRepository[] chats;

    // SETTINGS
    private boolean autoConnect;
    private String[] menuItems;

    // Request state for groupchat views
    private RequestState primaryAccountView;
    private RequestState groupContactView;
    private RequestState groupDetailView;
    private RequestState groupInviteView;
    private RequestState groupLeaveView;
    private RequestState groupChatView;

    /**
     * Both flags start true and are cleared on every notifyObservers call.
     */
    private boolean refreshNeeded = true;
    private boolean accountChanged = true;

    /**
     * Create a new presenter object.
     * The view mode is only applied if it is 0 or 1.
     */
    public ChatPresenter(RequestState chatView,
                         RequestState contactView,
                         RequestState incomingCallView,
                         RequestState contactDetailView,
                         RequestState accountView,
                         RequestState accountContactView,
                         RequestState accountContactEditView,
                         RequestState accountContactRemoveView,
                         RequestState accountOnlyView,
                         RequestState chatListView,
                         RequestState accountMsisdnView,
                         RequestState blockedView,
                         RequestState routeBackView,
                         RequestState dummyView,
                         RequestState accountContactAltView,
                         RequestState accountContactSecondView,
                         RequestState accountContactThirdView,
                         RequestState contactInfoView,
                         RequestState accountsView,
                         Account2[] accounts,
                         ViewHandler[] services,
                         ChatHistoryStore[] protocols,
                         ChatSessionService[] transports,
                         int mode,
                         boolean autoConnect,
                         String[] menuItems,
                         RequestState primaryAccountView,
                         GroupChatRepository[] chats,
                         RequestState groupContactView,
                         RequestState groupDetailView,
                         RequestState groupInviteView,
                         RequestState groupLeaveView,
                         RequestState groupChatView) {

        // Only accounts is validated. The other arrays and views may be null.
        if (accounts == null) {
            throw new NullPointerException(getClass().getName() + ".<init> - accounts");
        } else if (accounts.length == 0) {
            throw new IllegalArgumentException(getClass().getName() + ".<init> - accounts.length is 0");
        }

        this.newChatView = chatView;
        this.contactView = contactView;
        this.incomingCallView = incomingCallView;

        this.contactDetailView = contactDetailView;
        this.accountView = accountView;
        this.accountContactView = accountContactView;
        this.accountContactEditView = accountContactEditView;
        this.accountContactRemoveView = accountContactRemoveView;
        this.accountOnlyView = accountOnlyView;
        this.chatListView = chatListView;
        this.accountMsisdnView = accountMsisdnView;
        this.blockedView = blockedView;
        this.routeBackView = routeBackView;

        this.accountContactAltView = accountContactAltView;
        this.accountContactSecondView = accountContactSecondView;
        this.accountContactThirdView = accountContactThirdView;

        this.contactInfoView = contactInfoView;
        this.accountsView = accountsView;

        // Must be assigned before findPrimaryAccount is called below, because that method reads
        // this.accounts.
        this.accounts = accounts;
        this.services = services;
        this.protocols = protocols;
        this.transports = transports;

        this.chats = chats;

        //Set the viewmode
        if (mode >= 0 && mode < 2) {
            viewMode = mode;
        }

        this.autoConnect = autoConnect;
        this.menuItems = menuItems;

        this.primaryAccountView = primaryAccountView;

        this.groupContactView = groupContactView;
        this.groupDetailView = groupDetailView;
        this.groupInviteView = groupInviteView;
        this.groupLeaveView = groupLeaveView;
        this.groupChatView = groupChatView;

        // Listener registration happens in the constructor. ConnectionManager therefore holds this
        // instance as soon as it exists.
        ConnectionManager.addListener(ChatPresenter.this);

        // Get AccountStatusTracker.
        presence = ConnectionManager.getCredentials(findPrimaryAccount());

        // Observe the AccountStatusTracker.
        presence.addListener(this);
    }

    @Override
    public void accountAdded(Account2 iAccount) {

    }

    /**
     * @return Always true.
     */
    public boolean getFirstRoute() {
        return true;
    }

    /**
     * @return Always true.
     */
    public boolean isChatAvailable() {
        return true;
    }

    public RequestState startNewChat() {

        return newChatView;
    }

    /**
     * Returns request state contactView,
     * filled with the contact and its account.
     */
    public RequestState getContactView(Contact2 iContact) {

        // Set the contact and account for this view.
        contactView.getOptions().put("contact", iContact);
        // iContact must be non-null. The same RequestState is reused on every call, so the options
        // from a previous call are overwritten.
        contactView.getOptions().put("account", iContact.getAccount());

        return contactView;

    }

    /**
     * True only when the contact and its account are both non-null. isContactValid and
     * isContactAccountValid apply the same test.
     */
    public boolean hasContactAccount(Contact2 iContact) {
        if (iContact != null && iContact.getAccount() != null) {
            return true;
        }

        return false;
    }

    /**
     * Get display view for contact detail.
     */
    public RequestState getContactDetailView(final Contact2 iContact) {

        // Set the contact for this view.
        contactDetailView.getOptions().put("contact", iContact);

        return contactDetailView;

    }

    public boolean isContactValid(Contact2 iContact) {
        // Make sure that the contact is not null and that it has an associated account.
        if (iContact != null && iContact.getAccount() != null) {
            return true;
        }

        return false;
    }

    public boolean isContactAccountValid(Contact2 iContact) {
        // Make sure that the contact is not null and that it has an associated account.
        if (iContact != null && iContact.getAccount() != null) {
            return true;
        }

        return false;
    }


    public boolean hasAccountView() {
        // accounts is final and checked non-null in the constructor, so this depends only on
        // accountsView being set.
        if (accountsView != null && getAccounts() != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Get Contact Info view.
     *
     * @param iContact
     * @return The view for the given contact.
     */
    public RequestState getContactInfoView(Contact2 iContact) {

        // Set the contact for this view.
        contactInfoView.getOptions().put("contact", iContact);

        return contactInfoView;
    }

    /**
     * @return A view of the specified account.
     */
    public RequestState getAccountView(Account2 iAccount) {

        // Set up the account for this view.
        accountView.getOptions().put("account", iAccount);

        return accountView;

    }

    /**
     * @param iAccount
     * @param iContact
     * @return The view for the given account and contact.
     */
    public RequestState getAccountContactView(Account2 iAccount, Contact iContact) {

        // The shared options map is overwritten on each call. A caller must use the returned state
        // before requesting it again.
        accountContactView.getOptions().put("account", iAccount);
        accountContactView.getOptions().put("contact", iContact);

        return accountContactView;

    }

    public boolean isNotBot(Contact contact) {
        // Returns false only for an exact match on the two bare JIDs listed. contact and its JID
        // must be non-null.
        if (contact.getJid().toBareJid().equals("firstbot@chat.example") || (contact.getJid().toBareJid().equals("secondbot@chat.example"))) {
            return false;
        }
        return true;

    }

    /**
     * @param iAccount
     * @param iContact
     * @return The edit view for the given account and contact.
     */
    public RequestState getAccountContactEditView(Account2 iAccount, Contact iContact) {

        accountContactEditView.getOptions().put("account", iAccount);
        accountContactEditView.getOptions().put("contact", iContact);

        return accountContactEditView;

    }

    /**
     * @param iAccount
     * @param iContact
     * @return The remove view for the given account and contact.
     */
    public RequestState getAccountContactRemoveView(Account2 iAccount, Contact iContact) {

        accountContactRemoveView.getOptions().put("account", iAccount);
        accountContactRemoveView.getOptions().put("contact", iContact);

        return accountContactRemoveView;

    }


    /**
     * @return The account message view for the given account.
     */
    public RequestState getAccountOnlyView(Account2 iAccount) {

        accountOnlyView.getOptions().put("account", iAccount);

        return accountOnlyView;
    }

    /**
     * @return The Chat List view
     */
    public RequestState getChatListView() {

        return chatListView;
    }

    /**
     * @return The MSISDN view, filled with the local part of the account's user name.
     * @param iAccount
     */
    public RequestState getAccountMsisdnView(Account2 iAccount) {

        // The user name is parsed as a JID, and only its local part is stored. Example:
        // "user@host" stores "user".
        Jid jabberIdentifier = new Jid(iAccount.getUsername());
        // Any reader must use this exact key string.
        accountMsisdnView.getOptions().put("account msisdsm", jabberIdentifier.getLocalPart());

        return accountMsisdnView;
    }

    /**
     * Routes to the Blocked Contacts view.
     *
     * @return The blocked contacts view.
     */
    public RequestState getBlockedView() {
        return blockedView;
    }

    public boolean hasBlockedView() {
        if (blockedView != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Routes to the route back view.
     *
     * @return The route back view.
     */
    public RequestState getRouteBackView() {
        // A fresh RequestState for the roster route is created on every call.
        routeBackView.getOptions().put("routeBack", new RequestState(Routes.routeRoster, RouteIds.indexRoute, new ArgsBundle()));
        return routeBackView;
    }

    public boolean hasRouteBackView() {
        if (routeBackView != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @return The Contact Alt view for the given contact
     */
    public RequestState getAccountContactAltView(Account2 iAccount, Contact iContact) {

        accountContactAltView.getOptions().put("account", iAccount);
        accountContactAltView.getOptions().put("contact", iContact);

        return accountContactAltView;

    }

    public boolean canSendToContact(Account2 account, Contact contact) {

        // Returns false whenever AppConfig.notifyEnabled is set, whatever the contact's state.
        if (!contact.isBlocked() && !contact.isOffline() && !AppConfig.notifyEnabled) {
            return true;
        }

        return false;
    }

    /**
     * @param iAccount
     * @param iContact
     * @return The second view for the given account and contact.
     */
    public RequestState getAccountContactSecondView(Account2 iAccount, Contact iContact) {

        accountContactSecondView.getOptions().put("account", iAccount);
        accountContactSecondView.getOptions().put("contact", iContact);

        return accountContactSecondView;

    }

    /**
     * @param iAccount
     * @param iContact
     * @return The third view for the given account and contact.
     */
    public RequestState getAccountContactThirdView(Account2 iAccount, Contact iContact) {

        accountContactThirdView.getOptions().put("account", iAccount);
        accountContactThirdView.getOptions().put("contact", iContact);

        return accountContactThirdView;

    }

    /**
     * @return An array of configured accounts.
     */
    public Account2[] getAccounts() {
        return this.accounts;
    }

    /**
     * @return An array of transports.
     */
    public ChatSessionService[] getTransports() {
        return this.transports;
    }

    /**
     * @return An array of services.
     */
    public ViewHandler[] getServices() {
        return this.services;
    }

    public ChatHistoryStore[] getProtocols() {
        return this.protocols;
    }

    /**
     * Returns the first chat whose account equals iAccount, or null. chats must be non-null when
     * this is called.
     */
    public GroupChatRepository findChat(Account2 iAccount) {

        for (GroupChatRepository chat : this.chats) {
            if (chat.getAccount().equals(iAccount)) {
                return chat;
            }
        }

        return null;
    }

    /**
     * Return primary account, the first account in this.accounts
     * of type AccountTypes.typeCount, or null if there is none.
     */
    public Account2 findPrimaryAccount() {

        // Returns the first match in array order. The constructor passes a null result straight on
        // to ConnectionManager.getCredentials.
        for (Account2 account : this.accounts) {
            if (account.getAccountType() == AccountTypes.typeCount) {
                return account;
            }
        }

        return null;
    }

    /**
     * @return The current online/offline status of the primary account
     */
    public AccountStatusTracker.ConnectionState getStatus() {

        return this.status;
    }

    public int getViewMode() {
        return viewMode;
    }

    public void setViewMode(int viewMode) {
        // Unlike the constructor, this applies no 0..1 range check. The change affects every
        // instance.
        ChatPresenter.viewMode = viewMode;
    }

    public boolean isAutoConnect() {

        return this.autoConnect;
    }

    public String[] getMenuItems() {
        return menuItems;
    }

    /**
     * @return A view of all configured accounts.
     */
    public RequestState getAccountsView() {

        // Tell the view to display the given accounts.
        accountsView.getOptions().put("account", this.accounts);

        return accountsView;
    }


    /**
     * Replace each account of type 3 with the updated one, if the two accounts differ.
     */
    @Override
    public void accountRenamed(final Account2 iFromAccount, final Account2 iToAccount) {

        // lIndex tracks the array position, since for-each gives no index.
        int lIndex = 0;
        for (Account2 lAccount : this.accounts) {

            // Every account of type 3 is replaced, not only iFromAccount. The != is an identity
            // test, so two distinct but equal objects still count as different.
            if (lAccount.getAccountType() == 3 && iFromAccount != iToAccount) {
                this.accounts[lIndex] = iToAccount;
                setRefreshNeeded(true);
            }

            // Next account index.
            lIndex++;

        }

        // Tell any observers that information may have changed.
        notifyObservers();
    }

    @Override
    public void accountRemoved(Account2 iAccount) {
    }

    /**
     * @return True if the given account is not null.
     */
    public boolean hasAccount(Account2 account) {
        return account != null;
    }

    @Override
    public void notifyObservers() {
        // The flags are cleared only after observers have run, so observers still read them as
        // set.
        super.notifyObservers();
        this.refreshNeeded = false;
        this.accountChanged = false;
    }

    public void setRefreshNeeded(boolean iBool) {
        this.refreshNeeded = iBool;
    }

    /**
     * Hides or shows the contact item from the Contact List Screen.
     *
     * @param iContact
     * @return True if the contact is shown.
     */
    public boolean isContactVisible(final Contact iContact) {

        // A pending contact is hidden before the account link is checked.
        if (iContact.isPending()) {
            return false;
        }

        if (AppConfig.hideUnlinkedContacts == true && !hasContactAccount(iContact)) {
            return false;
        }

        return true;
    }

    public RequestState getIncomingCallView(final Contact iContact, final Account2 iAccount) {

        // Set the contact for this view.
        incomingCallView.getOptions().put("contact", iContact);
        incomingCallView.getOptions().put("account", iAccount);
        // The same shared state is reused, so this flag is reset to false on every call.
        incomingCallView.getOptions().put("incoming call", false);
        incomingCallView.getOptions().put("routeBack", new RequestState(Routes.routeRoster, RouteIds.indexRoute, new ArgsBundle()));

        return incomingCallView;
    }

    public RequestState getPrimaryAccountView() {

        // Set up the primary account for this view.
        primaryAccountView.getOptions().put("account", findPrimaryAccount());

        return primaryAccountView;
    }

    public boolean hasPrimaryAccountView() {
        return primaryAccountView != null;
    }

    public GroupChatRepository[] getChats() {
        return this.chats;
    }

    public RequestState getGroupContactView(GroupChat iChat) {

        this.groupContactView.getOptions().put("contact", iChat);

        return this.groupContactView;
    }

    public RequestState getGroupInviteView(GroupChat iChat) {

        this.groupInviteView.getOptions().put("contact", iChat);
        this.groupInviteView.getOptions().put("account", iChat.getAccount());

        return this.groupInviteView;
    }

    public RequestState getGroupLeaveView(GroupChat iChat) {

        this.groupLeaveView.getOptions().put("contact", iChat);
        this.groupLeaveView.getOptions().put("account", iChat.getAccount());

        return this.groupLeaveView;
    }

    public boolean isGroupPending(GroupChat iChat) {

        // Types 3 and 4 count as pending. isGroupActive and isGroupOpen both accept 1 and 5.
        int lState = iChat.getType();

        return (lState == 3) || (lState == 4);
    }

    public void updateChatState(GroupChat iChat) {

        // The chat object in the view may not be the same instance being updated here.
        findChat(iChat.getAccount()).joinGroupChat(iChat.getJid());
    }

    public boolean hasGroupFlag(GroupChat iChat) {

        return iChat.hasAffiliation(Affiliation.OWNER);
    }

    public boolean isGroupActive(GroupChat iChat) {
        int lState = iChat.getType();
        return (lState == 1) || (lState == 5);
    }

    public boolean isGroupOpen(GroupChat iChat) {
        int lState = iChat.getType();
        return (lState == 1) || (lState == 5);
    }

    public RequestState getGroupChatView(GroupChat iChat) {

        this.groupChatView.getOptions().put("account", iChat.getAccount());
        this.groupChatView.getOptions().put("groupchat", iChat);

        return this.groupChatView;
    }


    public boolean isGroupChatAvailable(GroupChat iChat) {
        // All three must hold: a group chat view is configured, the user is OWNER, and the type is
        // 7.
        return ((this.groupChatView != null) && iChat.hasAffiliation(Affiliation.OWNER) && (iChat.getType() == 7));
    }

    //App Setting Function


    /**
     * Returns the keep-alive setting.
     *
     * @return status
     */
    public boolean isSettingEnabled() {
        return AppConfig.getInstance().isKeepAlive();
    }


    /**
     * Store and save the keep-alive setting.
     *
     * @param iStatus
     */
    public void saveSetting(final boolean iStatus) {
        AppConfig.getInstance().setKeepAlive(iStatus);
        // setKeepAlive alone changes only the in-memory value. save() persists it.
        AppConfig.getInstance().save();
    }

    /**
     * @return The vibrate setting.
     */
    public boolean isFeatureEnabled() {
        return AppConfig.vibrateEnabled;
    }

    @Override
    public void onStatusChanged(Account2 iAccount, AccountStatusTracker.ConnectionState iStatus) {
        setStatus(iStatus);


    }

    public void setStatus(AccountStatusTracker.ConnectionState iStatus) {

        // Observers are notified only on an actual change, compared by identity.
        if (this.status != iStatus) {
            this.status = iStatus;
            setAccountChanged(true);

            this.notifyObservers();
        }
    }

    /**
     * Detach the current observer from the Presence object.
     */
    public void detachPresence() {
        // Removes the listener added in the constructor, from the presence instance obtained
        // there.
        this.presence.removeListener(this);
    }

    public void setAccountChanged(boolean iToggle) {
        this.accountChanged = iToggle;
    }

    /**
     * Attaches the repository to the refresh controller. If the refresh repository controller
     * is not registered, an Error will be thrown.
     */
    public void refreshRepository() {
        RepositoryHolder refreshController;
        try {
            refreshController = (RepositoryHolder) ServiceContainer.resolve(RepositoryHolder.class);
        } catch (InstantiationException e) {
            e.printStackTrace();
            // Both resolution failures are turned into an Error, so callers cannot recover with a
            // normal catch.
            throw new Error("IRepositoryRefreshController is not registered");
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new Error("IRepositoryRefreshController is not registered");
        }

        Account2 lAccount = findPrimaryAccount();

        // Attaches only for a primary account of type 1, and only when no repository is attached
        // yet. Repeated calls therefore do not re-attach.
        if (lAccount.getAccountType() == 1) {
            // Also make sure we're not trying to attach a null controller.
            if (refreshController != null) {
                // Make sure we are not already attached.
                if (refreshController.getRepository() == null) {
                    refreshController.attach(Repository.getInstance(), lAccount.getTrafficStats());
                }
            }
        }

    }

}
