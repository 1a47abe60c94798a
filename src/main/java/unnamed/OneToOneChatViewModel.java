/*
 * Holds the observable state of one conversation, either with a single contact or with a
 * GroupChat, and links the view to the chat session and the account services. initialize must run
 * first: it attaches to the ChatManager and registers with the account's status tracker, its
 * contacts manager and, for groups, the room manager. The ChatSession itself arrives later through
 * onMessageAdded. Listener callbacks change fields or queue Runnables in pendingActions, then call
 * notifyObservers, which clears the one-shot contact and typing flags once observers return.
 * Navigation methods fill shared RequestState objects with the account and contact before
 * returning them, and dispose unregisters the listeners.
 */
package unnamed;

import sasl.Jid;
import app.groupchat.Affiliation;
import app.groupchat.GroupChat;
import app.groupchat.GroupChatParticipant;
import app.image.Bitmap2;
import util.ArgsBundle;
import app.xmpp.Packet;
import java.io.File;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;

public class OneToOneChatViewModel extends WeakObservable implements AccountStatusListener,
        ItemListener, AccountListener, ChatEventSink2, MessageActionListener {

    //region Fields

    private final Object lock3 = new Object();

    /**
     * The chat's own route; buildRouteForContact nests it as the back route inside the chat route
     * it returns to.
     */
    protected RequestState route;
    protected Account2 account;
    protected ChatSession session;
    private Contact2 contact;
    private RequestState routeOut;
    private AccountStatusTracker presenceService;
    /**
     * The concurrent queue lets callbacks add deferred updates from any thread while
     * runPendingActions drains and applies them.
     */
    private ConcurrentLinkedQueue<Runnable> pendingActions = new ConcurrentLinkedQueue<Runnable>();
    /**
     * One-shot flags: only queued actions set them true, when runPendingActions runs, and every
     * notifyObservers call resets them to false at its end.
     */
    private boolean contactFlag;
    private boolean typingFlag;

    private ContactsManager history;
    private RequestState routeDetails;
    private RequestState sendRoute;
    private RequestState routeOne;
    private RequestState routeTwo;
    private RequestState contactRoute;
    private RequestState routeThree;
    private RequestState routeFour;
    private RequestState routeFive;
    private boolean active;
    private ChatManager manager;
    private TaggedValue observer;
    private boolean ready;
    private MucRoomManager callManager;
    /**
     * Tracks the account connection as reported to onStatusChanged; isCallable refuses calls while
     * this is false.
     */
    private boolean online = false;
    private boolean remoteTyping;
    /**
     * Reads "unknown" until onAvatarChanged overwrites it with the name it receives.
     */
    private String statusText = "unknown";
    /**
     * Text form of the latest avatar bytes, or empty when none were given.
     */
    private String statusAvatar = "";
    private boolean focused;
    private String statusMessage;

    //endregion

    //region Lifecycle

    public OneToOneChatViewModel() {

    }

    /**
     * A null account or contact throws IllegalStateException, and a null manager fails at attach.
     * getChat is called with the contact's bare jid and whether it is a group, but its result is
     * not kept: the session is adopted only when onMessageAdded reports a matching one.
     */
    public void initialize(ChatManager manager,Account2 account, Contact2 contact) {

        if (account == null || contact == null) {
            throw new IllegalStateException("Cannot initialize a OneToOneChatViewModel with null account or contact.");
        }
        this.contact = contact;
        this.account = account;
        this.manager = manager;
        this.manager.attach(this);
        this.manager.getChat(new Jid(contact.getJid().toBareJid()), account, contact instanceof GroupChat);
        presenceService = ConnectionManager.getCredentials(account);
        presenceService.addListener(this);

        history = ConnectionManager.getSettings(account);
        history.registerListener(this);

        // Only group chats register with the room manager, so callManager stays null for single
        // contacts and dispose skips it.
        if (contact instanceof GroupChat) {
            callManager = ConnectionManager.getSession(account);
            callManager.addListener(this);
        }

        this.notifyObservers();
    }

    @Override
    public void onChanged(Object item, Object newItem) {
        // The generic item callbacks cast to Contact2, so any other item type throws
        // ClassCastException.
        onContactReplaced((Contact2) item, (Contact2) newItem);
    }

    @Override
    public void onAdded(Object item) {
        onContactChanged((Contact2) item);
    }

    @Override
    public void onRemoved(Object item) {
        onContactRemoved((Contact2) item);
    }

    /**
     * Each reference is null-checked, so dispose can run before initialize or before any session
     * has been adopted.
     */
    public void dispose() {
        if (manager != null) {
            manager.detach(this);
        }
        if (session != null) {
            session.removeListener(this);
        }
        if (presenceService != null) {
            presenceService.removeListener(this);
        }

        if (history != null) {
            history.unregisterListener(this);
        }

        if (callManager != null) {
            callManager.removeListener(this);
        }

        synchronized (lock3) {
            lock3.notify();
        }
    }

    //endregion

    //region Business Logic

    public void subscribe(FileTransferModel item) {
        // The session-forwarding methods below dereference session directly and throw
        // NullPointerException until a session has been adopted; check isAttached first.
        session.joinGroup(item);
    }

    public void sendFile(File file, long timeOffset, String fileName) {
        session.sendAudioFile(file, timeOffset, fileName);
    }

    public void unsubscribe(FileTransferModel item) {
        session.leaveGroup(item);
    }

    public void addRosterItem(FileTransferModel item) {
        session.unregisterGroupModel(item);
    }

    public void requestSubscription(FileTransferModel item) {
        // File-transfer options are fetched from ConnectionManager on each call for the current
        // account field, which accountRenamed may replace.
        ConnectionManager.getOptions(account).requestDownload(item, session);
    }

    public void approveSubscription(FileTransferModel item) {
        ConnectionManager.getOptions(account).downloadFile(item, session);
    }

    public void rejectSubscription(FileTransferModel item) {
        ConnectionManager.getOptions(account).requestUpload(item, session);
    }

    public void unsubscribeItem(FileTransferModel item) {
        ConnectionManager.getOptions(account).declineTransfer(item);
    }

    public progress.ProgressReporter getItemStatus(FileTransferModel item) {
        return ConnectionManager.getOptions(account).findState(item);
    }

    public boolean hasMessageSince(long timeStamp) {

        return ConnectionManager.getOptions(account).exceedsMaxSize(timeStamp);
    }

    public boolean hasSubscriptions() {
        return ConnectionManager.getOptions(account).hasUploadService();
    }

    public boolean hasContact() {
        return contact != null;
    }

    public void setRouteOut(RequestState routeOut) {
        this.routeOut = routeOut;
    }

    public RequestState getRouteOut() {
        // Writes into the shared routeOut options on every call, so routeOut must already be set;
        // repeated calls overwrite the same keys.
        routeOut.getOptions().put("account", account);
        routeOut.getOptions().put("contact", contact);
        return routeOut;
    }

    public boolean hasRouteOut() {
        // Group chats never get this route, even when routeOut is set.
        return routeOut != null && contact != null && !(contact instanceof GroupChat);
    }

    public void setRouteDetails(RequestState routeDetails) {
        this.routeDetails = routeDetails;
    }

    /**
     * The argument fills the details route, and the back route reopens this chat. Example: opening
     * participant P from group G gives details with contact P and incoming call false, and a
     * routeBack to the chat route with contact G, the account, and this model's route as its own
     * routeBack.
     */
    public RequestState buildRouteForContact(Contact2 contact) {

        ArgsBundle rst = new ArgsBundle();

        routeDetails.getOptions().put("contact", contact);
        routeDetails.getOptions().put("account", account);
        routeDetails.getOptions().put("incoming call", false);
        rst.put("contact", this.contact);
        rst.put("account", account);
        rst.put("routeBack", route);

        routeDetails.getOptions().put("routeBack", new RequestState(Routes.routeChat, RouteIds.chatRoute, rst));

        return routeDetails;
    }

    public boolean isCallable(Contact2 contact) {

        // Three conditions must hold: the contact's presence is available, the account is online,
        // and, when AppConfig.requireAvailable is set, the contact itself reports available.
        // Example: an available presence while the account is DISCONNECTED gives false.
        if (contact.getPresence() != null && contact.getPresence().isAvailable()) {
            if (!online) {
                return false;
            }
            if (AppConfig.requireAvailable && !contact.isAvailable()) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    public void setRouteOne(RequestState routeOne) {
        this.routeOne = routeOne;
    }

    public int getContactRank() {
        return getContact().getType();
    }

    public boolean handleCallEvent(Affiliation affiliation) {
        // Casts to GroupChat, so this throws ClassCastException for a single contact; check
        // isGroup first.
        return ((GroupChat) getContact()).hasAffiliation(affiliation);
    }

    public RequestState buildRouteOne() {

        // Groups use routeTwo and single contacts use routeOne. The back route is a fresh chat
        // route with contact and account but, unlike buildRouteForContact, no nested routeBack.
        RequestState route = contact instanceof GroupChat ? routeTwo : routeOne;

        route.getOptions().put("contact", contact);
        route.getOptions().put("account", account);

        RequestState nav = new RequestState(Routes.routeChat, RouteIds.chatRoute, new ArgsBundle());
        nav.getOptions().put("contact", contact);
        nav.getOptions().put("account", account);
        route.getOptions().put("routeBack", nav);

        return route;
    }

    public void setRouteTwo(RequestState routeTwo) {
        this.routeTwo = routeTwo;
    }

    public void setRouteThree(RequestState routeThree) {
        this.routeThree = routeThree;
    }

    public RequestState getRouteThree() {
        routeThree.getOptions().put("account", account);
        routeThree.getOptions().put("contact", contact);
        return routeThree;
    }

    public boolean isGroup() {
        return contact != null && (contact instanceof GroupChat);
    }

    public void setRouteFour(RequestState routeFour) {
        this.routeFour = routeFour;
    }

    public void setRouteFive(RequestState routeFive) {
        this.routeFive = routeFive;
    }

    public RequestState buildRouteFour() {

        // Groups use routeFour and single contacts use routeFive; whichever is chosen must already
        // be set.
        RequestState route = contact instanceof GroupChat ? routeFour : routeFive;

        route.getOptions().put("account", account);
        route.getOptions().put("contact", contact);

        return route;
    }

    public boolean hasContactKey() {
        return contact.getJid() != null;
    }

    public RequestState prepareContactRoute(Contact2 contact) {

        // Only the contact is written; any account key stays from earlier use of contactRoute.
        contactRoute.getOptions().put("contact", contact);

        return contactRoute;
    }

    public void setContactRoute(RequestState contactRoute) {
        this.contactRoute = contactRoute;
    }

    public void setSendRoute(RequestState sendRoute) {
        this.sendRoute = sendRoute;
    }

    public boolean canSend() {
        // With requireAvailable set, only the contact's availability and sendRoute count;
        // otherwise the contact must exist and not be selected. Example: requireAvailable false,
        // sendRoute set and the contact selected gives false.
        if (AppConfig.requireAvailable) {
            return contact.isAvailable() && sendRoute != null;
        } else {
            return sendRoute != null && contact != null && !contact.isSelected();
        }
    }

    public RequestState openContactRoute() {

        // The target is wrapped in a one-element list under "contact list", and the back route
        // reopens this chat.
        java.util.List contacts = new LinkedList();
        contacts.add(contact);

        sendRoute.getOptions().put("contact list", contacts);
        sendRoute.getOptions().put("routeBack", new RequestState(Routes.routeChat, RouteIds.chatRoute, new ArgsBundle().put("contact", contact).put("account", account)));
        sendRoute.getOptions().put("account", account);

        return sendRoute;
    }

    public boolean isMuted() {
        // Always reports not muted.
        return false;
    }

    public Contact2 getContact() {
        return contact;
    }

    public String getContactName() {
        return contact.getDisplayName();
    }

    public Jid getContactKey() {
        return contact.getJid();
    }

    /**
     * Looks up a message in the chat session by its identifier.
     *
     * @param messageId identifier of the message to look for
     */
    public ChatItemModel findMessage(String messageId) {
        // The result is whatever session.sendText returns for the id.
        return session.sendText(messageId);
    }

    public SecureStorage getMessageList() {
        return session.getFileStore();
    }

    public void addChatItem(Bitmap2 picture, String messageId) {
        session.sendPicture(picture, messageId);
    }

    public void removeMessage(ChatItemModel message) {

        // Ignored while the chat is inactive, as set by setActive.
        if (active) {
            session.regenerateThumbnail(message);
        }
    }

    public void markRead(long timeStamp) {
        session.setExpiry(timeStamp);
        this.notifyObservers();
    }

    public void storeValue(String key, String value) {
        session.sendChatMessage(key, value);
    }

    public void storeProperty(String key, PlaceInfo dte) {
        session.sendDocument(key, dte);
    }

    public void appendEvent(FileTransfer fileTransfer) {
        session.sendPacketNow(fileTransfer);
    }

    public void appendEventFlagged(FileTransfer entry, boolean flag) {
        session.sendPacket(entry, flag);
    }

    public void sendMedia(String key) {

        // The sticker check comes first, so a key containing both, such as "sticker.gif", goes out
        // as a sticker message; keys with neither are dropped.
        if (key.contains("sticker")) {
            session.sendChatMessage("sticker", key);
        } else if (key.contains(".gif")) {
            session.sendGif(key);
        }
    }

    public void addAttachment(VoiceChatEntry attachment) {
        session.acceptAudio(attachment);
    }

    public void setPresence(IntListener value) {
        session.sendSystem(value);
    }

    public void setPresenceMode(boolean typing) {

        if(typing)
        session.sendChatState(Message.ChatState.COMPOSING);
        else
        session.sendChatState(Message.ChatState.INACTIVE);
    }

    public void deleteDraft(RosterListener listener) {

        // This method and deleteValue are null-safe and do nothing before a session is adopted.
        if (session != null) {
            session.dispatchNow(listener);
        }
    }

    public void deleteValue(String key) {

        if (session != null) {
            session.setTopic(key);
        }
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isReady() {
        return this.ready;
    }

    public Packet getPresence() {
        return this.contact.getPresence();
    }

    /**
     * A group chat can always be written to; a single contact only while its presence is available.
     */
    public boolean isContactReachable() {
        // && binds tighter than ||, so a group returns true without its presence being read.
        return contact instanceof GroupChat || contact.getPresence() != null && contact.getPresence().isAvailable();
    }

    //endregion

    //region Observers/Listeners/Event Handlers

    public void onContactChanged(Contact2 contact) {
        this.updateContact(contact);
    }

    public void onContactReplaced(Contact2 oldContact, Contact2 newContact) {
        this.updateContact(newContact);
    }

    public void onContactRemoved(Contact2 contact) {
        this.updateContact(contact);
    }

    private void updateContact(Contact2 otherUser) {

        // Two independent checks run here. A participant of this group queues the typing flag, and
        // an item with this chat's bare jid replaces the held contact and queues the contact flag.
        // Added, changed and removed items are all handled this way, so even a removed contact
        // replaces the held one.
        if (otherUser instanceof GroupChatParticipant && ((GroupChatParticipant) otherUser).getGroupChatJid().toBareJid().equals(contact.getJid().toBareJid())) {
            this.queueTypingFlag(true);
        }

        if (otherUser.getJid().toBareJid().equals(contact.getJid().toBareJid())) {
            contact = otherUser;
            queueContactFlag(true);
        }
    }

    @Override
    public void notifyObservers() {
        // Flags are cleared only after observers return, so they can be seen during this
        // notification and are false afterwards.
        super.notifyObservers();

        contactFlag = false;
        typingFlag = false;
    }

    private void queueContactFlag(final boolean flag) {

        pendingActions.add(new Runnable() {
            public void run() {
                // The flag changes when runPendingActions runs this action, not when it is queued,
                // so an observer must drain the queue during the following notification to see it
                // true.
                if (contactFlag != flag) {
                    contactFlag = flag;
                }
            }
        });
        this.notifyObservers();
    }

    private void queueTypingFlag(final boolean flag) {

        pendingActions.add(new Runnable() {
            public void run() {
                if (typingFlag != flag) {
                    typingFlag = flag;
                }
            }
        });
        this.notifyObservers();
    }

    public boolean isContactFlag() {
        return contactFlag;
    }

    public boolean isTypingFlag() {
        return typingFlag;
    }

    @Override
    public void onStatusChanged(Account2 account2, AccountStatusTracker.ConnectionState connectionState) {

        // Only CONNECTED and DISCONNECTED change online; any other state leaves it unchanged.
        switch (connectionState) {
            case CONNECTED:
                setOnline(true);
                break;
            case DISCONNECTED:
                setOnline(false);
                break;
        }
    }

    public boolean isOnline() {
        return this.online;
    }

    private void setOnline(boolean online) {
        // Observers are notified only on a real change.
        if (this.online != online) {
            this.online = online;
            this.notifyObservers();
        }
    }

    @Override
    public void accountAdded(Account2 account2) {

    }

    @Override
    public void accountRenamed(Account2 oldAccount, Account2 newAccount) {

        // Swaps in the renamed account without notifying observers; listeners registered through
        // the old account are not registered again.
        if (oldAccount.equals(account)) {
            this.account = newAccount;
        }
    }

    @Override
    public void accountRemoved(Account2 account2) {

    }

    public void setActive(boolean active) {

        this.active = active;

        try {

            // Becoming active reports the contact's jid; becoming inactive, or having no contact,
            // reports Jid.nullJid().
            Jid jid = Jid.nullJid();
            if (active) {
                if (contact != null) {
                    jid = contact.getJid();
                }
            }

            StatusListener getRoster = (StatusListener) ServiceContainer.resolve(StatusListener.class);

            // With no StatusListener resolved, nothing is reported, but the active flag has
            // already been updated above.
            if (getRoster == null)
                return;

            getRoster.onUpdate(jid);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
    }

    public ImageStore getHistory() {
        return history.getConnection();
    }

    /**
     * Adopts the session when it belongs to this account and contact.
     *
     * @param session the new session
     */
    @Override
    public void onMessageAdded(ChatSession session) {

        // Sessions for another account or another bare jid are ignored, so only the matching
        // session is adopted and announced.
        if (session.getAccount().equals(account)
                && session.getPeer().toBareJid().equals(contact.getJid().toBareJid())) {
            this.setSession(session);
            this.notifyObservers();
        }
    }

    @Override
    public void onMessageChanged(ChatSession chatSession) {

    }

    @Override
    public void onMessageRemoved(ChatSession chatSession) {

    }

    @Override
    public void onLoaded() {

    }

    @Override
    public void onEvent(Object o1) {

    }

    @Override
    public void onMediaLoaded(ChatSession session, int value, int index, Account2 account) {

    }

    @Override
    public void onCleared() {

    }

    //endregion

    //region Properties

    public String getSessionId() {
        return session.getTopic();
    }

    public long getLastReadTime() {
        return session.getExpiry();
    }

    public int getPendingCount() {
        return session.getMessageCount();
    }

    public void setSession(ChatSession session) {

        // The listener is removed from any previous session before the new one is registered, so
        // this model listens to one session at a time; a null argument throws at addListener.
        if (this.session != null) {
            this.session.removeListener(this);
        }

        this.session = session;
        this.session.addListener(this);
        session.refreshOtr();
    }

    public boolean isAttached() {
        return session != null;
    }

    public void runPendingActions() {

        // Drains until poll returns null, so actions queued while draining also run in this call.
        while (true) {
            Runnable runnable = pendingActions.poll();
            if (runnable == null) {
                break;
            }

            runnable.run();
        }
    }

    public void appendMessage(ChatItemModel message) {

        // Acknowledges only while active, and only when ApplicationHost does not report
        // encryption. With no host resolved it still acknowledges, and lookup exceptions are
        // swallowed.
        if (active) {
            try {
                ApplicationHost config = (ApplicationHost)  ServiceContainer.resolve(ApplicationHost.class);

                if (config != null && config.getIsEncrypted())
                    return;

                session.acknowledge(message, true);
            } catch (IllegalAccessException  | InstantiationException e) {

            }
        }
    }

    public long getLastActivity() {
        return contact.getLastActive();
    }

    public boolean isSessionOpen() {
        return this.session != null;
    }

    public String getStatusText() {

        return statusText;
    }

    @Override
    public void onOnlineChanged(Jid jid, boolean isOnline) {

        if (jid.toBareJid().equals(contact.getJid().toBareJid())) {
            // A matching online change sets remoteTyping to the online value, and observers are
            // notified even when it did not change.
            setRemoteTyping(isOnline);
        }
    }

    @Override
    public void onAvatarChanged(final Jid jid,final String name, final byte[] avatar) {

        // The jid is compared when the action runs, against the contact held at that moment, not
        // when the event arrives.
        Runnable runnable = new Runnable() {
            public void run() {
                if (jid.toBareJid().equals(contact.getJid().toBareJid())) {

                    statusText = name;

                    if (avatar == null) {
                        statusAvatar = "";
                    } else {
                        statusAvatar = codec.TextCodec.getInstance().encode(avatar);
                    }
                }
            }
        };

        pendingActions.add(runnable);
        this.notifyObservers();
    }

    public void setStatusMessage(String value) {
        this.statusMessage = value;
        this.notifyObservers();
    }

    public boolean isRemoteTyping() {
        return this.remoteTyping;
    }

    private void setRemoteTyping(boolean typing) {

        if (typing != remoteTyping) {
            remoteTyping = typing;
        }
        this.notifyObservers();

    }

    public void setFocused(boolean value) {
        // Notifies only when focus actually changes, unlike setStatusMessage, which notifies on
        // every call.
        if (value != this.focused) {
            this.focused = value;
            this.notifyObservers();
        }
    }

    public void setObserver(TaggedValue request) {
        this.observer = request;
    }

    /**
     * Returns the value stored by setObserver.
     */
    public TaggedValue getFirstRoute() {
        return this.observer;
    }

    public RequestState getRoute() {
        return this.route;
    }

    public void setRoute(RequestState route) {
        this.route = route;
    }

    public void refresh() {
        this.notifyObservers();
    }

    public Account2 getAccount() {
        return this.account;
    }

    public void sendMessage(RosterListener listener) {

        if (session != null) {
            // Pending data is flushed right after dispatch only when ApplicationHost is resolved
            // and reports no encryption. A missing host skips the flush, while appendMessage in
            // the same case still acknowledges.
            session.dispatch(listener);

            try {
                ApplicationHost config = (ApplicationHost) ServiceContainer.resolve(ApplicationHost.class);
                if (config != null && !config.getIsEncrypted())
                    session.flushPending();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
        }
    }

    //endregion
}
