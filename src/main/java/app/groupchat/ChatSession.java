/*
 * Backs the editing of one group chat's membership. The constructor registers the session as a
 * repository listener, and onAdded, onChanged and onRemoved are routed to the participant methods.
 * Those methods keep only events for this chat's bare JID, update the contacts list and queue an
 * event under the pendingEvents lock, then notify observers outside the lock so a consumer can
 * drain the queue through pollUpdate. Other methods fill RequestState options for the
 * contact-list, add and change routes, each with a back route to the edit-group-chat screen, and
 * pass join, restore and invite actions to the repository.
 */
package app.groupchat;

import sasl.Jid;

import java.util.AbstractMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;

import unnamed.WeakObservable;
import unnamed.ChatSessionService;
import unnamed.RequestState;
import unnamed.AccountStatusTracker;
import unnamed.Account2;
import unnamed.AppConfig;
import unnamed.Routes;
import unnamed.RouteIds;
import unnamed.ItemListener;
import unnamed.GroupChatRepository;
import unnamed.Contact2;
import unnamed.ConnectionManager;
import util.ArgsBundle;

public class ChatSession extends WeakObservable implements ItemListener {

    private Account2 account;
    private ChatSessionService handler;
    private RequestState routeBack;

    private GroupChat chat;
    private LinkedList<Contact2> contacts;
    private String nickname;
    private String groupSubject;
    /**
     * Zero means no limit, as read by getMaxContactsText and openContactList.
     */
    private int maxContacts;

    private RequestState addRoute;
    private RequestState changeRoute;
    private RequestState removeRoute;
    private RequestState contactListRoute;
    private RequestState leaveRoute;

    private boolean busy;

    /**
     * Membership snapshot that restorePreviousContacts can push back to the repository; it is null
     * once cleared.
     */
    private HashSet<Contact2> previousContacts;

    private GroupChatRepository dispatcher;
    // Event codes: 1 = added, 2 = changed, 3 = removed
    private final Queue<AbstractMap.SimpleEntry<Integer, GroupChatParticipant>> pendingEvents;

    public ChatSession(RequestState routeBack, Account2 account, ChatSessionService handler, GroupChatRepository dispatcher,
                       LinkedList<Contact2> contacts, int maxContacts, GroupChat chat, String nickname,
                       String groupSubject, RequestState contactListRoute, HashSet<Contact2> previousContacts,
                       RequestState addRoute, RequestState changeRoute, RequestState removeRoute, RequestState leaveRoute) {
        this.routeBack = routeBack;
        this.account = account;
        this.handler = handler;

        this.dispatcher = dispatcher;
        pendingEvents = new LinkedList<>();
        // The queue is created before registering, so any callback the repository delivers after
        // addListener finds it non-null.
        this.dispatcher.addListener(this);

        this.contacts = contacts;
        this.chat = chat;

        this.nickname = nickname;
        this.groupSubject = groupSubject;
        this.maxContacts = maxContacts;

        this.contactListRoute = contactListRoute;
        this.previousContacts = previousContacts;

        this.addRoute = addRoute;
        this.changeRoute = changeRoute;
        this.removeRoute = removeRoute;

        this.leaveRoute = leaveRoute;
    }

    public RequestState getRouteBack() {
        return routeBack;
    }
    public Account2 getAccount() {
        return account;
    }

    public ChatSessionService getFirstRoute() {
        return handler;
    }

    public LinkedList<Contact2> getContacts() {
        return contacts;
    }

    public String getGroupSubject() {
        return groupSubject;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
    public String getNickname() {
        return nickname;
    }

    public void join() {
        // Passes the chat and the current nickname to renameGroupChat, so setNickname must run
        // first for a new nickname to take effect.
        dispatcher.renameGroupChat(chat, nickname);
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
        // Observers are notified on every call, even when the flag does not change.
        notifyObservers();
    }

    public boolean isBusyWithOtherNickname(String otherNickname) {
        // True only while busy and under a nickname different from otherNickname; when not busy it
        // is false whatever the name.
        return isBusy() && !nickname.equals(otherNickname);
    }

    public boolean hasRouteBack() {
        return routeBack != null;
    }

    public int getContactCount() {
        return contacts.size();
    }
    public String getMaxContactsText() {
        // Zero means unlimited and is shown as the infinity sign; any other value prints as its
        // decimal, e.g. 25 gives "25".
        if(maxContacts == 0) {
            return "\u221e";
        }
        return String.valueOf(maxContacts);
    }

    public GroupChat getChat() {
        return chat;
    }

    public boolean hasContactListRoute() {
        return contactListRoute != null;
    }

    public RequestState openContactList() {
        // Requires hasContactListRoute to be true, otherwise contactListRoute is null and this
        // throws. The same route object is filled in place and returned, so each call overwrites
        // its account, routeBack and contact list entries.
        contactListRoute.getOptions().put("account", account);
        RequestState backRoute  = new RequestState(Routes.routeGroupChat, RouteIds.editGroupChatRoute, new ArgsBundle()
            .put("contact", chat)
            .put("routeBack", routeBack));
        contactListRoute.getOptions().put("routeBack", backRoute);
        // The limit is passed only when positive, so an unlimited session adds no max contacts
        // entry.
        if(maxContacts > 0) {
            contactListRoute.getOptions().put("max contacts", maxContacts);
        }
        contactListRoute.getOptions().put("contact list", contacts);
        // Previous contacts are offered only while a snapshot is held; restorePreviousContacts and
        // clearPreviousContacts set it to null.
        if (previousContacts != null) {
            contactListRoute.getOptions().put("previous contact list", previousContacts);
        }

        return contactListRoute;
    }

    public boolean hasPreviousContacts() {
        // An empty snapshot counts as none, the same as null.
        return previousContacts != null && previousContacts.size() > 0;
    }

    public void restorePreviousContacts() {
        // Hands the snapshot to the repository first and only then drops it, so
        // hasPreviousContacts turns false afterwards.
        dispatcher.setGroupChatMembers(chat, previousContacts);
        clearPreviousContacts();
    }

    public void clearPreviousContacts() {
        previousContacts = null;
    }

    public void inviteJid(String inviteeJid) {
        // Makes two setMemberRole calls for the same invitee, with value 0 and then 1, each
        // building a fresh Jid from the string.
        dispatcher.setMemberRole(chat.getJid(), new Jid(inviteeJid), 0);
        dispatcher.setMemberRole(chat.getJid(), new Jid(inviteeJid), 1);
    }

    @Override
    public void notifyObservers() {
        super.notifyObservers();
    }

    public RequestState prepareAddContact(Contact2 excludeContact) {
        // Like openContactList, this fills the shared addRoute in place, and its back route also
        // carries the account. A null addRoute throws here, which canAddContact guards against.
        addRoute.getOptions().put("account", account);
        addRoute.getOptions().put("contact", excludeContact);
        RequestState backRoute  = new RequestState(Routes.routeGroupChat, RouteIds.editGroupChatRoute, new ArgsBundle()
                .put("account", account)
                .put("contact", chat)
                .put("routeBack", routeBack));
        addRoute.getOptions().put("routeBack", backRoute);

        return addRoute;
    }

    public boolean canAddContact(Contact2 excludedContact) {
        // A participant with no delegate cannot be added. Any other contact, including null, only
        // needs an add route and an account.
        if(excludedContact instanceof GroupChatParticipant && !(((GroupChatParticipant) excludedContact).hasDelegate())) {
            return false;
        }
        return addRoute != null && account != null;
    }

    public RequestState prepareChangeContact(Contact2 participant) {
        changeRoute.getOptions().put("account", account);
        changeRoute.getOptions().put("contact", participant);
        RequestState backRoute  = new RequestState(Routes.routeGroupChat, RouteIds.editGroupChatRoute, new ArgsBundle()
                .put("account", account)
                .put("contact", chat)
                .put("routeBack", routeBack));
        changeRoute.getOptions().put("routeBack", backRoute);

        return changeRoute;
    }

    public boolean canChat(Contact2 participant) {
        // All three must hold: the participant's presence is available, the account's connection
        // state is CONNECTED, and, only when AppConfig.requireAvailable is set, the participant
        // itself reports available.
        AccountStatusTracker.ConnectionState state = ConnectionManager.getCredentials(account).getState(account);
        return participant.getPresence().isAvailable()
            && state == AccountStatusTracker.ConnectionState.CONNECTED
            && (!AppConfig.requireAvailable || participant.isAvailable());
    }

    public RequestState getRemoveRoute() {
        return removeRoute;
    }
    public RequestState getLeaveRoute() {
        return leaveRoute;
    }

    public void addParticipant(Contact2 item) {
        if (item instanceof GroupChatParticipant) {
            GroupChatParticipant participant = (GroupChatParticipant) item;
            // Items for other chats are ignored by comparing bare JIDs, so resource parts do not
            // matter.
            if (participant.getGroupChatJid().toBareJid().equals(chat.getJid().toBareJid())) {
                // The list change and its queued event happen under one lock, so any event
                // pollUpdate returns already has its list change applied. Observers are notified
                // after the lock is released.
                synchronized (pendingEvents) {
                    contacts.add(participant);
                    pendingEvents.add(new AbstractMap.SimpleEntry<Integer, GroupChatParticipant>(1, participant));
                }
                notifyObservers();
            }
        }
    }
    public void removeParticipant(Contact2 item) {
        if (item instanceof GroupChatParticipant) {
            GroupChatParticipant participant = (GroupChatParticipant) item;
            if (chat.getJid().toBareJid().equals(participant.getGroupChatJid().toBareJid())) {
                synchronized (pendingEvents) {
                    // LinkedList.remove drops the first element equal to the participant; the
                    // removal event is queued even if nothing matched.
                    contacts.remove(participant);
                    pendingEvents.add(new AbstractMap.SimpleEntry<Integer, GroupChatParticipant>(3, participant));
                }
                notifyObservers();
            }
        }
    }
    public void replaceParticipant(Contact2 oldItem, Contact2 newItem) {
        if (newItem instanceof GroupChatParticipant) {
            GroupChatParticipant participant = (GroupChatParticipant) newItem;
            if (chat.getJid().toBareJid().equals(participant.getGroupChatJid().toBareJid())) {
                synchronized (pendingEvents) {
                    // Matching uses newItem's equals, not oldItem. An equal participant must
                    // already be in the list: the new object replaces it at the same position, but
                    // if none is found indexOf gives -1 and set throws IndexOutOfBoundsException.
                    int index = contacts.indexOf(participant);
                    contacts.set(index, participant);
                    pendingEvents.add(new AbstractMap.SimpleEntry<Integer, GroupChatParticipant>(2, participant));
                }
                notifyObservers();
            }
        } else if (newItem instanceof GroupChat && newItem.getJid().toBareJid().equals(chat.getJid().toBareJid())) {
            chat = (GroupChat) newItem;
            notifyObservers();
        }
    }
    public AbstractMap.SimpleEntry<Integer, GroupChatParticipant> pollUpdate() {
        // Returns and removes the oldest queued event, or null when the queue is empty, so events
        // come out in the order the listener methods queued them.
        synchronized (pendingEvents) {
            return pendingEvents.poll();
        }
    }


    @Override
    public void onEvent(Object o) {

    }

    public boolean isVisible() {
        return true;
    }

    @Override
    public void onChanged(Object oldItem, Object newItem) {
        // The casts assume the repository reports only Contact2 items; any other type throws
        // ClassCastException.
        replaceParticipant((Contact2) oldItem, (Contact2) newItem);
    }

    @Override
    public void onAdded(Object item) {
        addParticipant((Contact2) item);
    }

    @Override
    public void onRemoved(Object item) {
        removeParticipant((Contact2) item);
    }
}
