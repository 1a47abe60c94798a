/*
 * Tracks the account's group chat rooms and their participants, moving each room through numbered
 * connection and membership states as account events and incoming stanzas arrive. Repository calls
 * and replies delivered to notifyUpdated share one room cache keyed by bare room jid, backed by
 * the room and participant stores. Every room change passes through storeRoom before listeners
 * hear of it. Each outgoing request records its packet id in a pending map or set, and
 * notifyUpdated matches the reply by that id to take the next step: server disco, join, creation,
 * configuration form, submission, then invitations and subject.
 */
package unnamed;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.spec.SecretKeySpec;

import sasl.Jid;
import org.spongycastle.util.encoders.Base64;
import app.ui.helpers.StanzaCodec;
import otr.CryptoUtil;
import otr.OtrSession2;
import app.groupchat.Affiliation;
import app.groupchat.EditableGroupChat;
import app.groupchat.EditableParticipant;
import app.groupchat.GroupChat;
import app.groupchat.GroupChatParticipant;
import app.groupchat.Role;
import app.xmpp.ContactPacket;
import app.xmpp.DataForm;
import app.xmpp.DiscoIq;
import app.xmpp.MucPresence;
import app.xmpp.Packet;
import app.xmpp.Presence;
import app.xmpp.RosterUpdatePacket;
import util.StringUtils;

/**
 * Serves two roles at once. As an account listener it receives connection events and incoming
 * objects through the notify methods, and as the group chat repository it answers callers. Both
 * roles use the same cache, pending maps and listener list, so a change made by either side is
 * visible to the other.
 */
public class MucRoomManager extends TaskQueueBase implements AccountListener, GroupChatRepository {

    // packet id of the last sent roster update; its reply triggers a rejoin of all rooms
    private String pendingNick;
    /**
     * Set once the reply to the recorded roster update has triggered rejoinAll, so a repeated
     * reply with the same id does not rejoin again; notifyChanged clears it together with
     * pendingNick.
     */
    private boolean nickPending;

    /**
     * Decides in createGroupChat and joinGroupChat whether a server query is sent with the room in
     * state 0, or the room is parked in state 3; notifyChanged and notifyEnded set it and
     * notifyPaused clears it.
     */
    private boolean online;
    /**
     * Rooms keyed by bare room jid. getRoomCache creates the map lazily, getGroupChat,
     * loadAllGroupChats and storeRoom fill it, and archiveGroupChat removes single rooms.
     */
    private Map<String, GroupChat> roomCache;

    /**
     * Listeners are held through weak references, so one the caller no longer references may be
     * cleared by the garbage collector; the notify loops and removeListener then prune the empty
     * reference.
     */
    private List<WeakReference<ItemListener<Contact2>>> listeners = new ArrayList<WeakReference<ItemListener<Contact2>>>();
    /**
     * Packet id of each server disco query sent by requestServerInfo, mapped to the bare room jid
     * it serves. notifyUpdated routes the DiscoIq reply to onServerInfo, and cancelPendingJoin and
     * onCreated drop the entry.
     */
    private HashMap<String, Jid> pendingAffiliations = new HashMap<String, Jid>();
    /**
     * Packet id of each configuration submission from submitConfiguration, mapped to the bare room
     * jid; a RESULT carrying a recorded id leads to onConfigured.
     */
    private HashMap<String, Jid> pendingConfigRequests = new HashMap<String, Jid>();
    /**
     * Bare jids of rooms a leave presence was sent for; an unavailable own presence or an error
     * from such a room completes the leave in onLeft.
     */
    private List<Jid> pendingLeaves = new ArrayList();
    /**
     * Packet id of each destroy request from deleteGroupChat, mapped to the bare room jid;
     * deleteGroupChat also checks the values, so a second delete of the same room sends nothing.
     */
    private HashMap<String, Jid> pendingDestroys = new HashMap<String, Jid>();
    /**
     * Packet id of each member grant from updateParticipant, mapped to the participant; the
     * ContactPacket reply saves that participant with MEMBER affiliation.
     */
    private HashMap<String, GroupChatParticipant> pendingInvites = new HashMap<String, GroupChatParticipant>();
    /**
     * Flag per bare room jid. sendJoinPresence sends nothing while it is TRUE, and sendSubject
     * sends only while it is TRUE. onCreated, completeRejoin and the own-presence path set it;
     * closeRoom and notifyChanged reset it to FALSE.
     */
    private HashMap<String, Boolean> avatarSent = new HashMap<String, Boolean>();
    /**
     * Bare jids of rooms joined through onInvite. An own presence with an owner actor, for a room
     * not yet owned, grants OWNER only when the room is listed here; otherwise the room is
     * deleted.
     */
    private List<Jid> pendingJoins = new ArrayList();
    /**
     * Packet id of each disco info query from requestRoomInfo, mapped to the bare room jid; the
     * DataForm reply goes to onRoomInfo.
     */
    private HashMap<String, Jid> pendingRoomInfo = new HashMap<String, Jid>();
    /**
     * Packet ids of the three affiliation list requests sent by each requestAffiliationLists call;
     * remove() both tests and consumes an id when the DataForm reply arrives.
     */
    private Set<String> pendingPacketIds = new HashSet<String>();

    private Account2 account;
    /**
     * Chat history store. onLeft and onDestroyed borrow a room's history to decide on archiving,
     * and addNotification borrows it, appends and releases it.
     */
    private ChatHistoryStore roster;
    private ChatRepository roomStore;
    private ParticipantStore participantStore;

    /**
     * Resolves both stores from the service container. If resolution throws, the stack trace is
     * printed and the store fields stay null.
     */
    public MucRoomManager(final Account2 account, ChatHistoryStore roster) {
        this.account = account;
        this.roster = roster;
        
        try {
            this.roomStore = (ChatRepository) ServiceContainer.resolve(ChatRepository.class);
            this.participantStore = (ParticipantStore) ServiceContainer.resolve(ParticipantStore.class);
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        } catch (InstantiationException ex) {
            ex.printStackTrace();
        }
        
        // Registration comes last, so no account event can reach the listener methods before both
        // stores have been looked up.
        ConnectionManager.addListener(this);
    }

    /**
     * Lets the base class handle the event first, then replaces the stored account with the one
     * supplied.
     */
    @Override
    public void notifyAdded(final PacketSender engine, Account2 account) {
        super.notifyAdded(engine, account);
        this.account = account;
    }

    /**
     * On a fresh connection every avatarSent flag is reset, so sendJoinPresence sends a new join
     * for each room that rejoinAll reaches, and roster-update tracking starts over.
     */
    @Override
    public void notifyChanged(final PacketSender engine, final Account2 account, final boolean archived) {
        online = true;
        pendingNick = "";
        nickPending = false;
        // Only the values of existing keys are replaced, which is not a structural change, so
        // calling put while iterating keySet does not throw ConcurrentModificationException.
        for (String key : avatarSent.keySet()) {
            avatarSent.put(key, Boolean.FALSE);
        }
        rejoinAll();
    }

    /**
     * Unlike notifyChanged, this leaves avatarSent as it is, so rooms still flagged TRUE get no
     * new join presence from sendJoinPresence during this rejoin.
     */
    @Override
    public void notifyEnded(final PacketSender engine, final Account2 account) {
        online = true;
        rejoinAll();
    }

    /**
     * Going offline abandons every outstanding server disco query: rooms still in state 0 move to
     * state 3 through cancelPendingJoin. Pending joins, config requests and room info queries are
     * forgotten, while pending leaves, destroys, invites and affiliation list ids are kept.
     */
    @Override
    public void notifyPaused(PacketSender engine, Account2 account) {
        online = false;

        // cancelPendingJoin removes entries from the map, so iterate over a copy of the keys
        for (String key : new ArrayList<String>(pendingAffiliations.keySet())) {
            cancelPendingJoin(pendingAffiliations.get(key));
        }
        pendingAffiliations.clear();
        pendingConfigRequests.clear();
        pendingJoins.clear();

        pendingRoomInfo.clear();
    }

    @Override
    public void notifyRemoved(PacketSender engine, Account2 account) {

    }

    /**
     * Dispatches each incoming object by type. The instanceof checks run in this order, so an
     * object that matches an earlier type never reaches a later branch; inside a branch, replies
     * are matched to requests by packet id or room jid.
     */
    @Override
    public void notifyUpdated(PacketSender engine, Account2 account, Object object) {
        if (object instanceof DiscoIq) {
            DiscoIq iqResp = (DiscoIq) object;
            // A disco reply whose id requestServerInfo did not record is ignored.
            Jid jid = pendingAffiliations.get(iqResp.getId());
            if (jid != null) {
                onServerInfo(jid, iqResp.hasConferenceService());
            }
        } else if (object instanceof MucPresence) {
            MucPresence presence = (MucPresence) object;
            // The presence counts as the account's own when its from-resource equals the display
            // name, or when it carries a room jid whose bare form equals the account username.
            boolean myPresence = presence.getFrom().getResource().equals(this.account.getDisplayName());
            if (presence.getRoom() != null && !myPresence) {
                myPresence = presence.getFrom().getResource().equals(this.account.getDisplayName()) || presence.getRoom().toBareJid().equals(this.account.getUsername()) ? true : false;
            }
            // A presence with status codes 201 and 110 together goes to onCreated, ahead of every
            // other handling.
            if (isRoomCreated(presence)) {
                onCreated(presence.getFrom());
            } else if (!presence.getStatusCodes().contains("110") && !myPresence) {
                Jid jid = presence.getFrom();
                if (presence.getType().equals(Packet.Kind.UNAVAILABLE)) {
                    onParticipantLeft(jid, presence.getRoom(), jid.getResource());
                } else if (presence.getType() != null) {

                    onParticipantPresence(jid, presence.getRoom(), jid.getResource(), presence.getAvatarHash(), presence.getActor(), presence.getExtension());
                }
            } else {
                // For the account's own presence the room is looked up by bare jid, because the
                // from address carries the nickname as its resource.
                Jid jid = new Jid(presence.getFrom().toBareJid());
                // An unavailable own presence completes a pending leave. With no leave pending, it
                // is handled as destruction when the presence reports the room as joined. Either
                // way, nothing further runs.
                if (presence.getType().equals(Packet.Kind.UNAVAILABLE)) {
                    if (this.pendingLeaves.contains(jid)) {
                        onLeft(jid);
                    } else if (presence.isJoined()) {
                        onDestroyed(jid);
                    }

                    return;
                }

                GroupChat currentChat = getGroupChat(jid);
                if (currentChat == null) {
                    return;
                }

                // The changeset starts as a copy of the current room; it is built and stored only
                // on the branches that call updateRoom or storeRoom.
                EditableGroupChat roomChangeset = new EditableGroupChat(currentChat);

                // deleteGroupChat sets membership 6 when it sends a destroy. A room still in that
                // membership but not yet in state 6 goes through deleteGroupChat again, which
                // returns while the destroy for it is still recorded.
                if (currentChat.getSize() == 6 && currentChat.getType() != 6) {
                    deleteGroupChat(jid);
                } else if (isCreationPending(currentChat)) {
                    completeRejoin(currentChat, presence);
                } else {
                    int state = currentChat.getType();
                    // A room still waiting in state 0 whose own presence arrives without the
                    // creation status codes is handled as just created.
                    if (state == 0) {
                        onCreated(currentChat.getJid());
                    } else if (state == 5 || state == 1 && !currentChat.hasAffiliation(Affiliation.OWNER)) {
                        // Owner affiliation reported for a room not owned locally is accepted only
                        // for a join started by onInvite. Otherwise the room is deleted and
                        // nothing more runs for this presence.
                        if (!currentChat.hasAffiliation(Affiliation.OWNER) && presence.matchesActor(Affiliation.OWNER)) {
                            if (pendingJoins.contains(jid)) {
                                roomChangeset.setAffiliation(Affiliation.OWNER);
                                pendingJoins.remove(jid);

                                updateRoom(currentChat, roomChangeset);
                            } else {
                                deleteGroupChat(jid);
                                return;
                            }
                        } else if (presence.getActor() != null && !currentChat.hasAffiliation(presence.getActor())) {
                            roomChangeset.setAffiliation(presence.getActor());

                            storeRoom(roomChangeset);

                            notifyChanged((Contact2) currentChat, (Contact2) roomChangeset);
                        }

                        avatarSent.put(currentChat.getJid().toBareJid(), Boolean.TRUE);
                        requestAffiliationLists(jid);
                    } else if (state == 1) {
                        requestConfigForm(currentChat.getJid());
                    }
                }
            }
        } else if (object instanceof Packet) {
            Packet packet = (Packet) object;

            // Only error packets matter here. An error from a room with an outstanding server
            // query cancels the join; one from a room being left completes the leave.
            if (packet.getType().equals(Packet.Kind.ERROR)) {
                Jid jid = new Jid(packet.getFrom().toBareJid());
                if (this.pendingAffiliations.values().contains(jid)) {
                    cancelPendingJoin(jid);
                } else if (pendingLeaves.contains(jid)) {
                    onLeft(jid);
                }
            }
        } else if (object instanceof DataForm) {
            DataForm dataForm = (DataForm) object;
            String packetId = dataForm.getId();

            // The tracked ids are checked before the generic type tests, so an error reply to a
            // destroy, room info or affiliation list request is consumed by its own branch and
            // does not set state 5 below. A destroy reply triggers onDestroyed only when it is a
            // RESULT, but its id is dropped in every case.
            if (pendingDestroys.get(packetId) != null) {
                Jid jid = pendingDestroys.get(packetId);
                if (dataForm.getType().equals(ContactPacket.StanzaKind.RESULT)) {
                    onDestroyed(jid);
                }
                this.pendingDestroys.remove(packetId);
            } else if (pendingRoomInfo.get(packetId) != null) {
                this.onRoomInfo(dataForm.getFrom(), dataForm.getFields());
                pendingRoomInfo.remove(packetId);
            } else if (pendingPacketIds.remove(packetId)) {
                onAffiliationList(dataForm.getFrom(), dataForm.getElement(), dataForm.getEntries());
            } else if (dataForm.getType().equals(ContactPacket.StanzaKind.ERROR)) {
                // Any other error form moves the sending room to state 5.
                setConnectionState(dataForm.getFrom(), 5);
            } else if (dataForm.getFields() != null && dataForm.getFormType() != null && dataForm.getFormType().equals(DataForm.FormType.FORM)) {
                submitConfiguration(dataForm.getFrom(), dataForm.getFields());
            } else if (this.pendingConfigRequests.get(dataForm.getId()) != null && dataForm.getType().equals(ContactPacket.StanzaKind.RESULT)) {
                this.onConfigured(dataForm.getFrom());
            }
        } else if (object instanceof Presence) {
            Presence presence = (Presence) object;
            // Error presences are dropped. Every other plain presence is treated as an invitation,
            // with its show, from, status, nickname and priority passed straight to onInvite.
            if (presence.getType() != null && presence.getType().equals(ContactPacket.StanzaKind.ERROR)) {
                return;
            }

            this.onInvite(presence.getShow(), presence.getFrom(), presence.getStatus(), presence.getNickname(), presence.getPriority());

        } else if (object instanceof ChatMessageAction) {
            ChatMessageAction action = (ChatMessageAction) object;

            Message message = action.getEntry();

            // A message with a non-empty subject renames the room named in its to field through
            // updateName.
            if (!StringUtils.isEmpty(message.getSubject())) {
                this.updateName(message.getTo(), message.getSubject());
            }
        } else if (object instanceof ContactPacket) {
            ContactPacket contactPacket = (ContactPacket) object;

            // ContactPacket replies are matched against config submissions, destroys, the recorded
            // roster update id and member grants, in that order.
            if (this.pendingConfigRequests.get(contactPacket.getId()) != null) {
                if (contactPacket.getType().equals(ContactPacket.StanzaKind.RESULT)) {
                    this.onConfigured(contactPacket.getFrom());
                }
            } else if (this.pendingDestroys.get(contactPacket.getId()) != null) {
                onDestroyed(contactPacket.getFrom());
            } else if (pendingNick != null && pendingNick.equals(contactPacket.getId())) {
                // Only the first reply carrying the recorded roster id triggers rejoinAll;
                // nickPending stays true until notifyChanged resets it.
                if (nickPending) {
                    return;
                }

                nickPending = true;

                this.rejoinAll();
            } else if (this.pendingInvites.containsKey(contactPacket.getId())) {
                // The grant reply turns the participant stored with the request into a MEMBER,
                // saves it and reports it to listeners with no previous value.
                GroupChatParticipant pendingPublic = this.pendingInvites.remove(contactPacket.getId());
                EditableParticipant finalPublic = new EditableParticipant(pendingPublic);
                finalPublic.setAffiliation(Affiliation.MEMBER);

                GroupChatParticipant participant = finalPublic.toParticipant();
                this.participantStore.save(participant);

                notifyChanged((Contact2) null, (Contact2) participant);
            }
        }
    }

    // status codes 201 and 110: the room was just created by this client
    public static boolean isRoomCreated(MucPresence presence) {
        return presence.getStatusCodes().contains("201") && presence.getStatusCodes().contains("110");
    }

    /**
     * Membership 5 together with connection state 7 marks a room that saveGroupChat is rejoining.
     */
    private boolean isCreationPending(GroupChat groupChat) {
        return groupChat.getSize() == 5 && groupChat.getType() == 7;
    }

    /**
     * Records only roster updates of type SET, so that notifyUpdated can recognize their reply by
     * id.
     */
    @Override
    public void notifyStatus(PacketSender engine, Account2 account, Object object) {
        if (object instanceof RosterUpdatePacket) {
            RosterUpdatePacket rosterUpdatePacket = (RosterUpdatePacket) object;
            if (rosterUpdatePacket.getType().equals(ContactPacket.StanzaKind.SET)) {
                this.pendingNick = rosterUpdatePacket.getId();
            }
        }
    }

    @Override
    public void accountRemoved(Account2 account) {

    }

    @Override
    public Account2 getAccount() {
        return this.account;
    }

    /**
     * When isSubmitReady reports true, the call is re-posted through submitTask and returns.
     * Otherwise every known room except those with membership 6 or 7 is replayed to the new
     * listener before it is stored, weakly, so the caller must keep its own reference.
     */
    @Override
    public void addListener(final ItemListener<Contact2> listener) {
        if (listener == null) {
            throw new NullPointerException(this.getClass().getName() + ".addListListener");
        } else {
            if (isSubmitReady()) {
                submitTask(new Runnable() {
                    public void run() {
                        addListener(listener);
                    }
                });
                return;
            }

            for (GroupChat chat : loadAllGroupChats()) {
                int gcType = chat.getSize();
                if (gcType != 6 && gcType != 7) {
                    listener.onAdded(chat);
                }
            }

            this.listeners.add(new WeakReference<ItemListener<Contact2>>(listener));
        }
    }

    /**
     * Builds the full room set from the store, preferring the cached instance for each bare jid,
     * so listeners get the same objects that later notifications refer to. Rooms not yet cached
     * get the account and their participants and are then cached.
     */
    private Set<GroupChat> loadAllGroupChats() {
        List<GroupChat> allChats = this.roomStore.getAll();
        Set<GroupChat> chatSet = new HashSet(allChats.size());
        for (GroupChat chat : allChats) {
            GroupChat map_chat = getRoomCache().get(chat.getJid().toBareJid());
            if (map_chat != null) {
                chatSet.add(map_chat);
            } else {
                EditableGroupChat editChat = new EditableGroupChat(chat);
                editChat.setAccount(this.account);
                loadParticipants(editChat);
                GroupChat roomState = editChat.build();
                chatSet.add(roomState);
                getRoomCache().put(chat.getJid().toBareJid(), roomState);
            }
        }
        return chatSet;
    }

    /**
     * Participants without a delegate get one from findContact. The map is keyed by bare
     * participant jid, so of two entries with the same bare jid only the last one remains.
     */
    private void loadParticipants(EditableGroupChat room) {
        Set<GroupChatParticipant> participants = participantStore.findParticipants(room.getJid(), "4");
        Map<String, GroupChatParticipant> participantMap = new HashMap(participants.size());

        for (GroupChatParticipant participant : participants) {
            EditableParticipant changeset = new EditableParticipant(participant);
            changeset.setAccount(this.account);
            if (!changeset.hasDelegate()) {
                changeset.setDelegate(findContact(changeset));
                // A participant with no jid is left out of the map.
                if (changeset.getJid() == null) {
                } else {
                    participantMap.put(changeset.getJid().toBareJid(), changeset.toParticipant());
                }
            } else {
                participantMap.put(changeset.getJid().toBareJid(), changeset.toParticipant());
            }
        }

        room.setParticipants(participantMap);
    }

    /**
     * Re-posts like addListener. The loop removes the matching listener and any reference already
     * cleared, and i advances only past entries that stay. Example: removing B from [A, cleared,
     * B] keeps A at index 0, drops the cleared entry, then drops B, leaving [A].
     */
    @Override
    public void removeListener(final ItemListener listener) {
        if (isSubmitReady()) {
            submitTask(new Runnable() {
                public void run() {
                    removeListener(listener);
                }
            });

        } else {

            int i = 0;
            while (i < this.listeners.size()) {
                ItemListener listListener = listeners.get(i).get();
                if (listListener != null && !listListener.equals(listener)) {
                    i++;
                } else {
                    this.listeners.remove(i);
                }
            }
        }
    }

    /**
     * Outside the task context the lookup runs as a task while the caller waits. The caller holds
     * the lock on result while submitting, and the task needs that lock to notify, so the notify
     * cannot happen before the caller is inside wait(), which releases the lock.
     */
    @Override
    public GroupChat getGroupChat(final Jid roomJid) {
        if (isSubmitReady()) {
            final Object[] result = new Object[1];

            synchronized (result) {
                submitTask(new Runnable() {
                    public void run() {

                        try {
                            result[0] = getGroupChat(roomJid);
                        } finally {
                            synchronized (result) {
                                result.notify();
                            }
                        }
                    }
                });
                // An interrupt ends the wait, and the method returns whatever result[0] holds,
                // which is null if the task has not finished.
                try {
                    result.wait();
                } catch (InterruptedException ex) {
                }
            }

            return (GroupChat) result[0];
        }

        // A null jid, or one without a bare form, yields null without touching the cache or the
        // store.
        if (roomJid == null || roomJid.toBareJid() == null) {
            return null;
        }

        // Cache first, then the store. A room loaded from the store is completed with the account
        // and participants and cached under its bare jid, so later lookups reuse it.
        GroupChat dbList2 = getRoomCache().get(roomJid.toBareJid());

        if (dbList2 == null) {
            dbList2 = this.roomStore.findByKey(roomJid);
            if (dbList2 != null) {
                EditableGroupChat editChat = new EditableGroupChat(dbList2);
                editChat.setAccount(this.account);
                this.loadParticipants(editChat);
                dbList2 = editChat.build();
                getRoomCache().put(roomJid.toBareJid(), dbList2);
            }
        }

        return dbList2;
    }

    /**
     * Receives the disco reply for the server, and only a room still in state 0 reacts. When the
     * server reported a conference service the join presence is sent; otherwise the room moves to
     * state 4. The pendingAffiliations entry is left for onCreated or cancelPendingJoin to drop.
     */
    private void onServerInfo(Jid jid, boolean isImageHash) {
        GroupChat groupChat = this.getGroupChat(jid);
        if (groupChat != null && groupChat.getType() == 0) {
            if (isImageHash) {
                String packetId = this.engine.nextPacketId();
                // Unlike sendJoinPresence, this join neither checks nor sets avatarSent and does
                // not request room info.
                MucPresence mucPresence = MucPresence.newJoin(packetId, groupChat.getJid(), Long.MAX_VALUE, account.getStatusText(), groupChat.getPassword());

                Log2.log("samplehandle", "send avatar hash groupchat: " + this.account.getStatusText());
                this.engine.send(this.account, packetId, StanzaCodec.serialize(mucPresence), false);
            } else {
                this.setConnectionState(groupChat.getJid(), 4);
            }
        }
    }

    /**
     * Renames only when the new name is non-empty and differs from the display name. The
     * notification records the resource of the passed jid as its name.
     */
    private void updateName(Jid jid, String name) {
        GroupChat groupChat = this.getGroupChat(jid);
        if (groupChat != null && !StringUtils.isEmpty(name) && !groupChat.getDisplayName().equals(name)) {
            EditableGroupChat changeset = new EditableGroupChat(groupChat);
            changeset.setChatName(name);
            this.updateRoom(groupChat, changeset);
            addNotification(changeset.getJid(), jid.getResource(), 0, name);
        }
    }

    /**
     * Moves a room that was waiting on the server query from state 0 to state 3, where rejoinAll
     * later retries it through joinGroupChat. The pending entry is dropped only when the room
     * still exists.
     */
    private void cancelPendingJoin(Jid jid) {
        GroupChat mucRoomContact = getGroupChat(jid);

        if (mucRoomContact != null) {
            if (mucRoomContact.getType() == 0) {
                setConnectionState(jid, 3);
            }

            removePendingAffiliation(jid);
        }
    }

    /**
     * Removes the first entry whose value equals jid and stops. Breaking right after the removal
     * keeps the keySet iterator from advancing over the modified map, which would throw
     * ConcurrentModificationException.
     */
    private void removePendingAffiliation(Jid jid) {
        for (String pendingAffiliation : pendingAffiliations.keySet()) {
            if (pendingAffiliations.get(pendingAffiliation).equals(jid)) {
                pendingAffiliations.remove(pendingAffiliation);
                break;
            }
        }
    }

    /**
     * Records a leave notification, then moves the room to state 7 through closeRoom, which resets
     * its flag, stores it and reports its removal. The room is archived when it has no history,
     * and the jid leaves pendingLeaves even when the room no longer exists.
     */
    private void onLeft(Jid jid) {
        GroupChat mucRoomContact = getGroupChat(jid);
        if (mucRoomContact != null) {
            this.addNotification(jid, "", 1, "");

            this.setConnectionState(jid, 7);

            ChatHistory contact = roster.borrow(mucRoomContact.getJid(), false, true);

            if (contact == null || contact.size() == 0) {
                archiveGroupChat(mucRoomContact.getJid());
            }
        }

        this.pendingLeaves.remove(jid);
    }

    /**
     * Returns early for a room already in state 6, so a repeated destroy reply adds no second
     * notification. Otherwise it records notification 2, moves the room to state 6 through
     * closeRoom, and archives it when borrow finds no history or an empty one.
     */
    private void onDestroyed(Jid jid) {
        GroupChat mucRoomContact = getGroupChat(jid);
        if (mucRoomContact != null) {
            if (mucRoomContact.getType() == 6) {
                return;
            }

            this.addNotification(mucRoomContact.getJid(), "", 2, "");

            this.setConnectionState(jid, 6);

            ChatHistory contact = roster.borrow(mucRoomContact.getJid(), false, true);

            if (contact == null || contact.size() == 0) {
                archiveGroupChat(mucRoomContact.getJid());
            }
        }
    }

    /**
     * Re-posted through the engine when required. Only the first muc#roomconfig_maxusers field is
     * used: its first value is parsed into the room flags, and once that is non-negative
     * requestRoomInfo stops querying. A value that is not a decimal integer makes Integer.valueOf
     * throw NumberFormatException.
     */
    private void onRoomInfo(final Jid jid, final List<DataForm.Field2> fields) {
        if (engine.submitRequired()) {
            engine.submit(new Runnable() {
                public void run() {
                    onRoomInfo(jid, fields);
                }
            });
            return;
        }
        GroupChat room = this.getGroupChat(jid);
        if (room != null) {
            for (DataForm.Field2 field : fields) {
                if (field.getName().equals("muc#roomconfig_maxusers")) {
                    EditableGroupChat changeset = new EditableGroupChat(room);
                    int hiscongroupChatValue = Integer.valueOf((String) field.getValues().get(0)).intValue();
                    changeset.setFlags(hiscongroupChatValue);

                    this.updateRoom(room, changeset);
                    return;
                }
            }
        }
    }

    /**
     * Answers the configuration form field by field. Each answered field is copied with the
     * server's type and name, and the submission id is recorded so the result reaches
     * onConfigured. A room already in state 5 is not reconfigured.
     */
    private void submitConfiguration(Jid jid, List<DataForm.Field2> fields) {
        GroupChat room = getGroupChat(jid);
        if (room != null && room.getType() != 5) {
            List<DataForm.Field2> answers = new ArrayList<DataForm.Field2>();
            for (DataForm.Field2 field : fields) {
                DataForm.Field2 answer = new DataForm.Field2();
                if (field.getName().equals("FORM_TYPE")) {
                    answer.setValues(Collections.singletonList("http://jabber.org/protocol/muc#roomconfig"));
                } else if (field.getName().equals("muc#roomconfig_persistentroom")) {
                    answer.setValues(Collections.singletonList("1"));
                } else if (field.getName().equals("muc#roomconfig_publicroom")) {
                    answer.setValues(Collections.singletonList("0"));
                } else if (field.getName().equals("muc#roomconfig_enablelogging")) {
                    answer.setValues(Collections.singletonList("0"));
                } else if (field.getName().equals("muc#roomconfig_membersonly")) {
                    answer.setValues(Collections.singletonList("1"));
                } else if (field.getName().equals("muc#roomconfig_changesubject")) {
                    answer.setValues(Collections.singletonList("1"));
                } else if (field.getName().equals("muc#roomconfig_allowinvites")) {
                    answer.setValues(Collections.singletonList("0"));
                } else if (field.getName().equals("muc#roomconfig_whois")) {
                    answer.setValues(Collections.singletonList("anyone"));
                } else if (field.getName().equals("muc#roomconfig_maxusers")) {
                    // 0 means unlimited; otherwise take the largest offered value
                    int maxUsers = -1;
                    // Example: options 10, 50 and 0 give 10, then 50, then 0 ends the loop with 0.
                    // Options 10 and 50 give 50, and no options leave -1. The chosen value is also
                    // stored as the room flags.
                    for (DataForm.Option option : field.getOptions()) {
                        int intValue = Integer.valueOf(option.getValue());
                        if (intValue == 0) {
                            maxUsers = intValue;
                            break;
                        }
                        if (maxUsers < intValue) {
                            maxUsers = intValue;
                        }
                    }
                    answer.setValues(Collections.singletonList(String.valueOf(maxUsers)));
                    EditableGroupChat changeset = new EditableGroupChat(room);
                    changeset.setFlags(maxUsers);
                    updateRoom(room, changeset);
                } else if (field.getName().equals("muc#roomconfig_passwordprotectedroom") && AppConfig.encryptedGroups) {
                    if (!StringUtils.isEmpty(room.getPassword())) {
                        answer.setValues(Collections.singletonList("1"));
                    }
                } else if (field.getName().equals("muc#roomconfig_roomsecret") && AppConfig.encryptedGroups) {
                    if (!StringUtils.isEmpty(room.getPassword())) {
                        answer.setValues(Collections.singletonList(room.getPassword()));
                    }
                } else if (field.getName().equals("muc#roomconfig_anonymity")) {
                    answer.setValues(Collections.singletonList("nonanonymous"));
                } else if (field.getName().equals("muc#roomconfig_getmemberlist")) {
                    // Member, owner and admin options each add the member value. The size check
                    // ends the loop once more than three values are collected, so at most four are
                    // sent.
                    List<String> roles = new ArrayList<String>();
                    for (DataForm.Option option : field.getOptions()) {
                        if (roles.size() > 3) {
                            break;
                        }
                        if (option.getValue().equals(Affiliation.MEMBER.toString())) {
                            roles.add(Affiliation.MEMBER.toString());
                            continue;
                        }
                        if (option.getValue().equals(Affiliation.OWNER.toString())) {
                            roles.add(Affiliation.MEMBER.toString());
                            continue;
                        }
                        if (option.getValue().equals(Affiliation.ADMIN.toString())) {
                            roles.add(Affiliation.MEMBER.toString());
                        }
                    }
                    answer.setValues(roles);
                } else if (field.getName().equals("muc#roomconfig_limits_enabled")) {
                    answer.setValues(Collections.singletonList("0"));
                } else if (field.getName().equals("muc#roomconfig_limits_stanzas")) {
                    answer.setValues(Collections.singletonList("0"));
                } else if (field.getName().equals("muc#roomconfig_limits_seconds")) {
                    answer.setValues(Collections.singletonList("0"));
                }
                // Fields without a matching preset keep an empty value list and are left out of
                // the submission.
                if (answer.getValues().size() > 0) {
                    answer.setType(field.getType());
                    answer.setName(field.getName());
                    answers.add(answer);
                }
            }
            String packetId = engine.nextPacketId();
            // Recorded under the bare room jid, so a RESULT with this id, whether it arrives as a
            // DataForm or as a ContactPacket, leads to onConfigured.
            pendingConfigRequests.put(packetId, new Jid(jid.toBareJid()));
            DataForm configForm = DataForm.createFormWithFields(packetId, jid, answers);
            engine.send(account, packetId, StanzaCodec.serialize(configForm), false);
        }
    }

    /**
     * Writes p as the connection state through setVersion and reads it back through getType.
     * Nothing happens when the state is unchanged, or when the room is in 6 and p is 7, so a room
     * that onDestroyed moved to 6 is not moved to 7 by a later onLeft. States 6 and 7 go through
     * closeRoom and every other state through updateRoom.
     */
    private void setConnectionState(Jid jid, int p) {
        final GroupChat room = getGroupChat(jid);
        if (room != null) {
            int roomState = room.getType();
            if (roomState != p && (roomState != 6 || p != 7)) {
                EditableGroupChat changeset = new EditableGroupChat(room);
                changeset.setVersion(p);
                if (p != 6 && p != 7) {
                    updateRoom(room, changeset);
                } else {
                    closeRoom(changeset);
                }
            }
        }
    }

    /**
     * Applies the same guard as setConnectionState, but to the membership value read through
     * getSize and written through setSize. Every change goes through updateRoom, so listeners see
     * a change rather than a removal.
     */
    private void setMembershipState(Jid jid, int p) {
        final GroupChat room = getGroupChat(jid);
        if (room != null) {
            int roomState = room.getSize();
            if (roomState != p && (roomState != 6 || p != 7)) {
                EditableGroupChat changeset = new EditableGroupChat(room);
                changeset.setSize(p);
                updateRoom(room, changeset);
            }
        }
    }

    /**
     * A creation status for a room already in state 1 or 5 deletes it. Otherwise the state is set
     * to 1 before requestConfigForm, which sends only for state 1 with owner affiliation, and the
     * avatarSent flag is set so that sendSubject can send later.
     */
    private void onCreated(Jid jid) {
        GroupChat room = this.getGroupChat(jid);
        if (room != null) {
            int roomstate = room.getType();
            if (roomstate == 1 || roomstate == 5) {
                this.deleteGroupChat(jid);
            } else {
                this.setConnectionState(jid, 1);
                this.requestConfigForm(jid);
                this.removePendingAffiliation(jid);

                avatarSent.put(jid.toBareJid(), Boolean.TRUE);

                this.addNotification(jid, "", 6, "");
            }
        }
    }

    /**
     * A room with membership 7 but a state other than 7 is left rather than rejoined. For the
     * rest, a join is sent only while avatarSent is not TRUE. With omitHistory and a stored
     * record, the history start is last activity plus 1000, so 5000 becomes 6000; otherwise
     * Long.MAX_VALUE is passed.
     */
    private void sendJoinPresence(final Jid jid, final boolean omitHistory) {
        if (engine.submitRequired()) {
            engine.submit(new Runnable() {
                public void run() {
                    sendJoinPresence(jid, omitHistory);
                }
            });
            return;
        }
        GroupChat groupChat = getGroupChat(jid);
        if (groupChat != null) {
            if (groupChat.getSize() == 7 && groupChat.getType() != 7) {
                leaveGroupChat(jid);
            } else {
                Boolean imageSent = avatarSent.get(jid.toBareJid());
                if (imageSent == null || !imageSent) {
                    String packetId = engine.nextPacketId();

                    ChatHistory rosterItem = null;
                    try {
                        // The record store is resolved on every call. If resolution throws, the
                        // stack trace is printed and the join goes ahead with Long.MAX_VALUE.
                        RecordStore history_store = (RecordStore) ServiceContainer.resolve(RecordStore.class);
                        assert history_store != null;
                        rosterItem = history_store.load(jid.toBareJid());
                    } catch (IllegalAccessException ex) {
                        ex.printStackTrace();
                    } catch (InstantiationException ex) {
                        ex.printStackTrace();
                    }

                    long lastConnectionLong = rosterItem != null && omitHistory
                            ? rosterItem.getLastActivity() + 1000L : Long.MAX_VALUE;

                    // When the room jid has no nickname, the display name is set as its resource
                    // before the join presence is built.
                    String chatNick = groupChat.getJid().getResource();
                    if (StringUtils.isEmpty(chatNick)) {
                        chatNick = this.account.getDisplayName();
                    }
                    groupChat.getJid().setResource(chatNick);

                    MucPresence mucPresence = MucPresence.newJoin(packetId, groupChat.getJid(), lastConnectionLong, this.account.getStatusText(), groupChat.getPassword());
                    engine.send(this.account, packetId, StanzaCodec.serialize(mucPresence), false);

                    // Each join is followed by a room info request, which sends a query only while
                    // the room flags are still negative.
                    this.requestRoomInfo(jid);
                }
            }
        }
    }

    /**
     * Re-posted through the engine when required. A query goes out only while the room flags are
     * negative; onRoomInfo and submitConfiguration store the max-user value there, which ends
     * further queries.
     */
    private void requestRoomInfo(final Jid jid) {
        if (engine.submitRequired()) {
            engine.submit(new Runnable() {
                public void run() {
                    requestRoomInfo(jid);
                }
            });
            return;
        }

        GroupChat groupChat = this.getGroupChat(jid);
        if (groupChat != null && groupChat.getFlags() < 0) {
            String packetId = this.engine.nextPacketId();
            DiscoIq discoIq = DiscoIq.newInfoQuery(packetId, new Jid(jid.toBareJid()));
            this.engine.send(this.account, packetId, StanzaCodec.serializeDisco(discoIq), false);

            pendingRoomInfo.put(packetId, new Jid(jid.toBareJid()));
        }
    }

    /**
     * Finishes a rejoin started by saveGroupChat: the room moves to state 5 and is stored and
     * announced through createRoom, then room info, the affiliation lists and the own participant
     * follow. The participant is keyed by the presence's room jid, with the nickname set
     * separately, or by the nickname alone when the presence has no room jid.
     */
    private void completeRejoin(final GroupChat groupChat, final MucPresence presence) {
        if (engine.submitRequired()) {
            engine.submit(new Runnable() {
                public void run() {
                    completeRejoin(groupChat, presence);
                }
            });
            return;
        }

        EditableGroupChat changeset = new EditableGroupChat(groupChat);

        changeset.setVersion(5);

        createRoom(changeset);

        addNotification(groupChat.getJid(), null, 7, null);

        requestRoomInfo(groupChat.getJid());

        this.avatarSent.put(groupChat.getJid().toBareJid(), Boolean.TRUE);

        this.requestAffiliationLists(groupChat.getJid());

        EditableParticipant participant = null;

        if (presence.getRoom() != null) {
            participant = new EditableParticipant(groupChat.getJid(), presence.getRoom());
            participant.setNickname(presence.getNickname());
        } else {
            participant = new EditableParticipant(groupChat.getJid(), presence.getNickname());
        }

        participant.setRole(presence.getExtension());
        participant.setAffiliation(presence.getActor());
        participant.setAccount(this.account);
        saveParticipant(participant, true);
    }

    /**
     * Handles an invitation presence. With encryptedGroups, the room jid, password and key arrive
     * encrypted and need a session from getEncryptionSession; with no session or a zero privacy
     * value nothing happens. A new room is named after the first five characters of its local
     * part, so teamchat gives teamc. An existing room is reused only in state 7; otherwise the
     * invitation is ignored.
     */
    private void onInvite(final String inviteReasons, final Jid jid, String fullname, String roomname, final int privacy) {
        if (this.engine.submitRequired()) {
            // Copies into final locals so the re-posted task can capture them; the parameters
            // themselves are reassigned further down.
            final String finalFullname = fullname;
            final String finalRoomname = roomname;
            this.engine.submit(new Runnable() {
                public void run() {
                    onInvite(inviteReasons, jid, finalFullname, finalRoomname, privacy);
                }
            });
            return;
        }

        Jid groupJid = new Jid(inviteReasons + "/" + account.getDisplayName());

        if (AppConfig.encryptedGroups) {
            final OtrSession2 session = getEncryptionSession(jid);

            if (session == null) return;

            if (privacy == 0) return;

            groupJid = new Jid(session.decrypt(inviteReasons) + "/" + this.account.getDisplayName());

            fullname = session.decrypt(fullname);
            roomname = session.decrypt(roomname);
        }

        GroupChat existingRoom = getGroupChat(groupJid);
        if (existingRoom == null) {
            String username = groupJid.getLocalPart();
            EditableGroupChat createEvent = new EditableGroupChat(groupJid, username.substring(0, Math.min(5, username.length())));

            createEvent.setAccount(this.account);
            createEvent.setVersion(5);

            if (!StringUtils.isEmpty(fullname)) {
                createEvent.setPassword(fullname);
            }

            if (!StringUtils.isEmpty(roomname)) {
                // The key arrives Base64 encoded and is wrapped as an AES key spec.
                createEvent.setEncryptionKey(new SecretKeySpec(Base64.decode(roomname), "AES"));
            }

            existingRoom = createRoom(createEvent);
        } else if (existingRoom.getType() != 7) {
            return;
        } else {
            // Rejoining a closed room clears its stored participants, announces it as added and
            // moves it to state 5 before the new join presence goes out.
            this.participantStore.clearParticipants(existingRoom.getJid());

            notifyAdded((Contact2) existingRoom);

            setConnectionState(existingRoom.getJid(), 5);
        }

        String packetId = this.engine.nextPacketId();

        MucPresence mucPresence = MucPresence.newJoin(packetId, existingRoom.getJid(), System.currentTimeMillis(), this.account.getStatusText(), existingRoom.getPassword());
        this.engine.send(this.account, packetId, StanzaCodec.serialize(mucPresence), false);
        // Listed in pendingJoins so that a following own presence with an owner actor is accepted
        // rather than deleting the room.
        this.pendingJoins.add(new Jid(existingRoom.getJid().toBareJid()));

        // The account itself is saved as a participant with index 3 and the display name as
        // nickname, without notifying listeners.
        EditableParticipant changeParticipant = new EditableParticipant(existingRoom.getJid(), new Jid(this.account.getUsername()));

        changeParticipant.setNickname(this.account.getDisplayName());
        changeParticipant.setAccount(this.account);
        changeParticipant.setIndex(3);
        saveParticipant(changeParticipant, false);

        requestRoomInfo(existingRoom.getJid());
        // The notification carries the inviter's local part as its name.
        this.addNotification(existingRoom.getJid(), jid.getLocalPart(), 3, "");
    }

    /**
     * Appends a room event to the room's chat history under a fresh packet id. If borrow returns
     * no history the event is dropped; a borrowed history is released after the item is added.
     */
    private void addNotification(Jid jid, String name, int state, String picture) {
        MutableGroupChatNotification mucState = MutableGroupChatNotification.createNotification(this.engine.nextPacketId(), new Jid(jid.toBareJid()), name, state, picture);
        ChatHistory rosterContact = this.roster.borrow(jid, true, true);
        if (rosterContact != null) {
            rosterContact.addItems(new ChatMessageAction[]{mucState});

            this.roster.release(rosterContact);
        }
    }

    /**
     * Blocks like getGroupChat when called outside the task context. The store's createParticipant
     * serves as the lookup. When it returns null the result is null; otherwise a copy is returned
     * with the account and, if it had none, a delegate from findContact.
     */
    @Override
    public GroupChatParticipant getParticipant(final Jid room, final String name, final Jid jid) {
        if (isSubmitReady()) {
            final Object[] result = new Object[1];

            synchronized (result) {
                submitTask(new Runnable() {
                    public void run() {

                        try {
                            result[0] = getParticipant(room, name, jid);
                        } finally {
                            synchronized (result) {
                                result.notify();
                            }
                        }
                    }
                });
                try {
                    result.wait();
                } catch (InterruptedException ex) {
                }
            }

            return (GroupChatParticipant) result[0];
        }

        EditableParticipant client = null;
        GroupChatParticipant state = this.participantStore.createParticipant(jid, name, room);
        if (state != null) {
            client = new EditableParticipant(state);
            client.setAccount(this.account);
            if (!client.hasDelegate()) {
                Contact contact = findContact(state);
                client.setDelegate(contact);
            }
        }
        return client;
    }

    /**
     * Returns every stored participant of the room, wrapped with the account and a delegate from
     * findContact that may be null. Outside the task context it blocks like getGroupChat.
     */
    @Override
    public LinkedList<Contact2> getContacts(final Jid room) {
        if (isSubmitReady()) {
            final Object[] result = new Object[1];

            synchronized (result) {
                submitTask(new Runnable() {
                    public void run() {

                        try {
                            result[0] = getContacts(room);
                        } finally {
                            synchronized (result) {
                                result.notify();
                            }
                        }
                    }
                });
                try {
                    result.wait();
                } catch (InterruptedException ex) {
                }
            }

            return (LinkedList<Contact2>) result[0];
        }

        HashSet<GroupChatParticipant> participants = this.participantStore.getParticipants(room);
        LinkedList<Contact2> contacts = new LinkedList<Contact2>();
        for (GroupChatParticipant participant : participants) {
            Contact contact = findContact(participant);
            EditableParticipant newParticipant = new EditableParticipant(participant);
            newParticipant.setAccount(this.account);
            newParticipant.setDelegate(contact);
            contacts.add(newParticipant.toParticipant());
        }
        return contacts;
    }

    /**
     * Returns a session only when a contact session opens for jid and the chat's crypto reports
     * the encoded value encrypted. Callers treat null as no encryption possible and skip their
     * operation.
     */
    private OtrSession2 getEncryptionSession(Jid jid) {
        Contact imItem = ConnectionManager.getSettings(this.account).openSession(jid);
        if (imItem != null) {
            ContactCrypto contactCrypto = ConnectionManager.getProfile(this.account).getChat(jid, this.account, false).getChat().getId();
            if (contactCrypto.getEncodedMessage().equals("encrypted")) {
                OtrSession2 cryptoState = new OtrSession2(contactCrypto, null);
                return cryptoState;
            }
        }
        return null;
    }

    /**
     * Wraps each online participant found for the contact's jid with the account and a fresh
     * delegate; onContactChanged uses this to push the updated contact to listeners.
     */
    private HashSet<GroupChatParticipant> getParticipantsOfContact(Jid jid) {
        HashSet<GroupChatParticipant> participants = this.participantStore.getOnlineParticipants(jid);
        HashSet<GroupChatParticipant> contacts = new HashSet<GroupChatParticipant>();

        for (GroupChatParticipant participant : participants) {
            Contact contact = findContact(participant);
            EditableParticipant newPart = new EditableParticipant(participant);
            newPart.setAccount(account);
            newPart.setDelegate(contact);
            contacts.add(newPart.toParticipant());
        }

        return contacts;
    }

    /**
     * Resolves the contact behind a participant, by jid when it has one. In the configured flavor
     * it is always resolved by nickname at the account's server, which replaces any earlier
     * result. A found contact has its capabilities refreshed before it is returned; no contact
     * yields null.
     */
    private Contact findContact(GroupChatParticipant participant) {
        ChatSessionService manager = ConnectionManager.getSettings(this.account);
        Contact contact = null;
        if (participant.getJid() != null) {
            contact = manager.openSession(participant.getJid());
        } else if (StringUtils.isEmpty(participant.getAddress())) {
            contact = manager.getFileStore().findByName(participant.getAddress());
        }

        if (AppConfig.flavor.equals(AppConfig.appName)) {
            contact = manager.openSession(new Jid(participant.getNickname() + "@" + this.account.getServer()));
        }

        if (contact == null) {
            return null;
        }

        contact.setCaps(manager.resolveContact(contact.getJid()));
        return contact;
    }

    /**
     * Sends a disco info query to the server jid and files the id under the room's bare jid, so
     * that notifyUpdated can match the reply back to the room.
     */
    private void requestServerInfo(final Jid jid, final Jid room) {
        if (engine.submitRequired()) {
            engine.submit(new Runnable() {
                public void run() {
                    requestServerInfo(jid, room);
                }
            });
            return;
        }
        String packetId = this.engine.nextPacketId();
        this.pendingAffiliations.put(packetId, new Jid(room.toBareJid()));

        DiscoIq discoIq = DiscoIq.newInfoQuery(packetId, jid);
        this.engine.send(this.account, packetId, StanzaCodec.serializeDisco(discoIq), false);
    }

    /**
     * Creates a room named groupName@localServer, with the display name as resource and owner
     * affiliation. With encryptedGroups it gets a random AES key and, as its password, a second
     * random key in encoded form. Online, it waits in state 0 for the server query; offline, it is
     * parked in state 3 for rejoinAll. Chosen contacts become participants with index 1, and the
     * account one with index 3 and OWNER.
     */
    @Override
    public void createGroupChat(final String groupName, final String chatKey, final LinkedList<Contact2> contacts, final String localServer) {
        if (engine.submitRequired()) {
            engine.submit(new Runnable() {
                public void run() {
                    createGroupChat(groupName, chatKey, contacts, localServer);
                }
            });
            return;
        }
        EditableGroupChat groupChatRoom = new EditableGroupChat(new Jid(groupName + "@" + localServer + "/" + this.account.getDisplayName()), chatKey);

        groupChatRoom.setAccount(this.account);
        if (AppConfig.encryptedGroups) {
            groupChatRoom.setEncryptionKey(CryptoUtil.generateAesKey());
            groupChatRoom.setPassword(StringUtils.encode(CryptoUtil.generateAesKey().getEncoded()));
        }
        groupChatRoom.setAffiliation(Affiliation.OWNER);

        if (this.online) {
            requestServerInfo(new Jid(localServer), groupChatRoom.getJid());
            groupChatRoom.setVersion(0);
        } else {
            groupChatRoom.setVersion(3);
        }

        this.createRoom(groupChatRoom);

        for (Contact2 contact2 : contacts) {
            Contact otrContact = (Contact) contact2;
            Jid pendingJid = new Jid(otrContact.getJid().toBareJid());

            EditableParticipant changeParticipant = new EditableParticipant(groupChatRoom.getJid(), pendingJid);
            changeParticipant.setNickname(pendingJid.getLocalPart());
            changeParticipant.setDelegate(otrContact);
            changeParticipant.setAccount(this.account);
            changeParticipant.setIndex(1);

            saveParticipant(changeParticipant, false);
        }

        Jid groupJid = new Jid(this.account.getUsername());

        EditableParticipant changeParticipant = new EditableParticipant(groupChatRoom.getJid(), groupJid);
        changeParticipant.setNickname(groupJid.getLocalPart());
        changeParticipant.setAccount(this.account);
        changeParticipant.setIndex(3);
        changeParticipant.setAffiliation(Affiliation.OWNER);

        saveParticipant(changeParticipant, false);
    }

    /**
     * Rooms in state 1 or 5 are left alone. Online, the room moves to state 0 and its domain is
     * asked for a conference service; offline, it moves to state 3.
     */
    @Override
    public void joinGroupChat(final Jid group) {
        if (engine.submitRequired()) {
            engine.submit(new Runnable() {
                public void run() {
                    joinGroupChat(group);
                }
            });
            return;
        }
        GroupChat groupChat = this.getGroupChat(group);
        if (groupChat != null) {
            int state = groupChat.getType();
            if (state == 1 || state == 5) {
                return;
            }

            if (this.online) {
                this.setConnectionState(groupChat.getJid(), 0);

                requestServerInfo(new Jid(groupChat.getJid().getDomain()), groupChat.getJid());
            } else {
                this.setConnectionState(groupChat.getJid(), 3);
            }
        }
    }

    /**
     * Starts rejoining a stored room: membership becomes 5, stored participants are cleared and a
     * join presence with the current time goes out. When the room is in state 7, the returning own
     * presence finishes the rejoin in completeRejoin.
     */
    @Override
    public void saveGroupChat(final GroupChat group) {
        if (engine.submitRequired()) {
            engine.submit(new Runnable() {
                public void run() {
                    saveGroupChat(group);
                }
            });
            return;
        }
        EditableGroupChat groupChat = new EditableGroupChat(group);
        groupChat.setSize(5);
        participantStore.clearParticipants(group.getJid());

        String packetId = engine.nextPacketId();
        this.updateRoom(group, groupChat);

        if (StringUtils.isEmpty(group.getJid().getResource())) {
            group.getJid().setResource(this.account.getDisplayName());
        }

        MucPresence mucPresence = MucPresence.newJoin(packetId, group.getJid(), Message.currentTime(), this.account.getStatusText(), group.getPassword());
        engine.send(this.account, packetId, StanzaCodec.serialize(mucPresence), false);
    }

    /**
     * If getParticipant finds the occupant, it is removed through removeParticipant and listeners
     * are notified.
     */
    private void onParticipantLeft(Jid room, Jid jid, String nick) {
        GroupChat groupChat = this.getGroupChat(room);
        if (groupChat != null) {
            GroupChatParticipant participant = this.getParticipant(jid, nick, groupChat.getJid());
            if (participant != null) {
                EditableParticipant modParticipant = new EditableParticipant(participant);

                removeParticipant(modParticipant, true);
            }
        }
    }

    /**
     * Updates an existing occupant with index 3 and the given affiliation and role, or else saves
     * a new one with those values and a delegate from findContact and notifies listeners. The
     * fourth argument is stored through setUserName.
     */
    private void onParticipantPresence(Jid jid, Jid session, String nick, String myRole, Affiliation clientStatus, Role userRole) {
        GroupChat groupChat = this.getGroupChat(jid);
        if (groupChat != null) {
            if (this.participantStore.createParticipant(groupChat.getJid(), nick, session) != null) {
                this.updateParticipant(groupChat.getJid(), session, nick, myRole, 3, clientStatus, userRole);
            } else {
                EditableParticipant changeParticipant = new EditableParticipant(jid, nick);

                changeParticipant.setParticipantJid(session);
                changeParticipant.setIndex(3);
                changeParticipant.setUserName(myRole);

                changeParticipant.setAffiliation(clientStatus);
                changeParticipant.setRole(userRole);

                changeParticipant.setDelegate(findContact(changeParticipant));
                changeParticipant.setAccount(this.account);
                saveParticipant(changeParticipant, true);
            }
        }
    }

    /**
     * Sends a leave presence, sets membership 7 and records the bare room jid in pendingLeaves;
     * the unavailable own presence or an error from the room then completes the leave in onLeft.
     * An empty nickname is first replaced by the display name.
     */
    @Override
    public void leaveGroupChat(final Jid room) {
        if (engine.submitRequired()) {
            engine.submit(new Runnable() {
                public void run() {
                    leaveGroupChat(room);
                }
            });
            return;
        }
        GroupChat groupChat = this.getGroupChat(room);

        if (groupChat != null) {

            String packetId = engine.nextPacketId();

            if (StringUtils.isEmpty(groupChat.getJid().getResource())) {
                groupChat.getJid().setResource(this.account.getDisplayName());
            }

            MucPresence mucPresence = MucPresence.newGroupLeave(packetId, groupChat.getJid());
            engine.send(account, packetId, StanzaCodec.serialize(mucPresence), true);

            setMembershipState(room, 7);

            pendingLeaves.add(new Jid(groupChat.getJid().toBareJid()));
        }
    }

    /**
     * A pending leave for the room is dropped, and an already pending destroy makes the call
     * return. Rooms in state 5 or 1 get a destroy request and membership 6 until the reply leads
     * to onDestroyed; any other room is destroyed locally at once.
     */
    @Override
    public void deleteGroupChat(final Jid room) {
        if (engine.submitRequired()) {
            engine.submit(new Runnable() {
                public void run() {
                    deleteGroupChat(room);
                }
            });
            return;
        }

        final GroupChat groupChat = this.getGroupChat(room);

        if (groupChat != null) {

            pendingLeaves.remove(new Jid(groupChat.getJid().toBareJid()));

            if (pendingDestroys.values().contains(new Jid(room.toBareJid()))) {
                return;
            }

            int state = groupChat.getType();
            if (state == 5 || state == 1) {

                String packetId = engine.nextPacketId();
                DataForm discoIq = DataForm.createResultForm(packetId, new Jid(groupChat.getJid().toBareJid()));
                engine.send(this.account, packetId, StanzaCodec.serialize(discoIq), false);

                setMembershipState(room, 6);

                pendingDestroys.put(packetId, new Jid(room.toBareJid()));
            } else {
                onDestroyed(groupChat.getJid());
            }
        }
    }

    /**
     * Sends a member grant for the participant's bare jid, only for a room in state 5; through
     * pendingInvites, the reply saves the participant with MEMBER affiliation.
     */
    public void updateParticipant(final GroupChat room, final GroupChatParticipant participant) {
        if (engine.submitRequired()) {
            engine.submit(new Runnable() {
                public void run() {
                    updateParticipant(room, participant);
                }
            });
            return;
        }
        if (room != null && room.getType() == 5) {
            String packetId = engine.nextPacketId();
            pendingInvites.put(packetId, participant);
            DataForm memberGrant = DataForm.createFormWithNamespace(packetId, new Jid(room.getJid().toBareJid()), participant.getJid().toBareJid());
            engine.send(this.account, packetId, StanzaCodec.serialize(memberGrant), false);
        }
    }

    /**
     * Requests the form only for a room in state 1 that the account owns. notifyUpdated recognizes
     * the reply by its fields and form type, not by this packet id.
     */
    private void requestConfigForm(final Jid jid) {
        if (engine.submitRequired()) {
            engine.submit(new Runnable() {
                public void run() {
                    requestConfigForm(jid);
                }
            });
            return;
        }
        GroupChat groupChat = this.getGroupChat(jid);
        if (groupChat != null && groupChat.getType() == 1 && groupChat.hasAffiliation(Affiliation.OWNER)) {
            String packetId = engine.nextPacketId();

            DataForm discoIq = DataForm.createFormWithTarget(packetId, jid.toBareJid());
            engine.send(this.account, packetId, StanzaCodec.serialize(discoIq), false);
        }
    }

    /**
     * Sends the text as a custom message to the bare room jid, only while the room is flagged TRUE
     * in avatarSent; otherwise nothing goes out.
     */
    private void sendSubject(Jid jid, String nick) {
        GroupChat mucRoom = getGroupChat(jid);
        if (mucRoom == null) {
            return;
        }

        if (Boolean.TRUE.equals(avatarSent.get(jid.toBareJid()))) {
            String packetId = engine.nextPacketId();

            TextMessageRoute mucNick = TextMessageRoute.createCustomText(packetId, new Jid(jid.toBareJid()), nick);
            engine.send(this.account, packetId, StanzaCodec.serializeMessage(mucNick), true);
        }
    }

    /**
     * Sends the new subject only when it differs from the chat name. The stored name is not
     * changed here; updateName changes it when a subject message arrives in notifyUpdated.
     */
    @Override
    public void renameGroupChat(final GroupChat group, final String newString) {
        if (engine.submitRequired()) {
            engine.submit(new Runnable() {
                public void run() {
                    renameGroupChat(group, newString);
                }
            });
            return;
        }
        if (!group.getChatName().equals(newString)) {
            sendSubject(group.getJid(), newString);
        }
    }

    /**
     * Re-posted through the engine when required. The cached rooms are copied first, because the
     * calls below store changed rooms back into the same cache.
     */
    private void rejoinAll() {
        if (engine.submitRequired()) {
            engine.submit(new Runnable() {
                public void run() {
                    rejoinAll();
                }
            });
            return;
        }
        List<GroupChat> rooms = new ArrayList<GroupChat>(getRoomCache().values());
        for (GroupChat groupChat : rooms) {
            getRoomCache().put(groupChat.getJid().toBareJid(), groupChat);

            int state = groupChat.getType();

            // Owned rooms in state 1 ask for their form again. Rooms in state 5, or in 1 without
            // ownership, resend the join with omitHistory and refresh the affiliation lists.
            // States 6 and 7 are skipped, and every other state goes through joinGroupChat with
            // the bare jid.
            if ((state == 1 && groupChat.hasAffiliation(Affiliation.OWNER))) {
                requestConfigForm(groupChat.getJid());
            } else if (state == 5 || (state == 1 && !groupChat.hasAffiliation(Affiliation.OWNER))) {
                sendJoinPresence(groupChat.getJid(), true);
                requestAffiliationLists(groupChat.getJid());
            } else if (state == 6 || state == 7) {
            } else {
                joinGroupChat(new Jid(groupChat.getJid().toBareJid()));
            }
        }
    }

    /**
     * Adds each contact through addParticipant, which saves new participants and sends both
     * invitation presences.
     */
    @Override
    public void setGroupChatMembers(final GroupChat group, final HashSet<Contact2> contacts) {
        if (engine.submitRequired()) {
            engine.submit(new Runnable() {
                public void run() {
                    setGroupChatMembers(group, contacts);
                }
            });
            return;
        }
        for (Contact2 contact : contacts) {
            addParticipant(group, contact);
        }
    }

    /**
     * Persists the participant and, if asked, notifies listeners. For a participant with a jid,
     * the cached room's participant map is updated as well. Example: with three participants
     * cached, a fourth is added and listeners see the room change; with four, the map stays as it
     * is.
     */
    private void saveParticipant(final EditableParticipant participant, final boolean notify) {
        if (engine.submitRequired()) {
            engine.submit(new Runnable() {
                public void run() {
                    saveParticipant(participant, notify);
                }
            });
            return;
        }
        GroupChatParticipant saved = participant.toParticipant();
        participantStore.save(saved);
        if (notify) {
            notifyAdded((Contact2) saved);
        }
        if (saved.getJid() != null) {
            GroupChat groupChat = roomCache.get(saved.getGroupChatJid().toBareJid());
            // the room keeps at most four participants in memory
            if (groupChat.getParticipants() == null || groupChat.getParticipants().size() < 4) {
                EditableGroupChat changeset = new EditableGroupChat(groupChat);
                Map<String, GroupChatParticipant> participantMap;
                if (changeset.getParticipants() == null) {
                    participantMap = new HashMap<String, GroupChatParticipant>();
                } else {
                    participantMap = changeset.getParticipants();
                }
                participantMap.put(participant.getJid().toBareJid(), saved);
                changeset.setParticipants(participantMap);
                GroupChat changedGroupChat = changeset.build();
                getRoomCache().put(changedGroupChat.getJid().toBareJid(), changedGroupChat);
                notifyChanged((Contact2) groupChat, (Contact2) changedGroupChat);
            }
        }
    }

    /**
     * Deletes the participant by room and nickname and, if asked, notifies listeners. If the
     * cached room's map holds the participant, it is dropped there and the room change is
     * announced.
     */
    private void removeParticipant(final EditableParticipant participant, final boolean notify) {
        if (engine.submitRequired()) {
            engine.submit(new Runnable() {
                public void run() {
                    removeParticipant(participant, notify);
                }
            });
            return;
        }
        GroupChatParticipant removed = participant.toParticipant();
        participantStore.removeParticipant(removed.getGroupChatJid(), removed.getNickname());
        if (notify) {
            notifyRemoved((Contact2) removed);
        }
        if (removed.getJid() != null) {
            GroupChat groupChat = roomCache.get(removed.getGroupChatJid().toBareJid());
            if (groupChat.getParticipants() != null && groupChat.getParticipants().containsKey(removed.getJid().toBareJid())) {
                EditableGroupChat changeset = new EditableGroupChat(groupChat);
                Map<String, GroupChatParticipant> participantMap = changeset.getParticipants();
                participantMap.remove(removed.getJid().toBareJid());
                changeset.setParticipants(participantMap);
                GroupChat changedGroupChat = changeset.build();
                getRoomCache().put(changedGroupChat.getJid().toBareJid(), changedGroupChat);
                notifyChanged((Contact2) groupChat, (Contact2) changedGroupChat);
            }
        }
    }

    /**
     * Closes the chat in the account profile, drops the room from cache and store, and reports its
     * removal to listeners; an unknown room is ignored.
     */
    @Override
    public void archiveGroupChat(final Jid jid) {
        if (engine.submitRequired()) {
            engine.submit(new Runnable() {
                public void run() {
                    archiveGroupChat(jid);
                }
            });
            return;
        }
        GroupChat mucRoom = getGroupChat(jid);
        if (mucRoom == null) {
            return;
        }
        ConnectionManager.getProfile(this.account).closeChat(jid);
        getRoomCache().remove(jid.toBareJid());

        this.roomStore.deleteByKey(jid);

        notifyRemoved((Contact2) mucRoom);
    }

    /**
     * An existing stored participant whose type is not 3 gets both invitation presences again, and
     * one of type 3 gets nothing. A new participant is saved with index 2 and then invited.
     */
    private void addParticipant(final GroupChat groupChat, final Contact2 contact2) {
        Jid contact = new Jid(contact2.getJid().toBareJid());

        GroupChatParticipant tieredParticipant = this.participantStore.createParticipant(groupChat.getJid(), contact.getLocalPart(), contact);
        if (tieredParticipant != null) {
            if (tieredParticipant.getType() != 3) {
                this.setMemberRole(groupChat.getJid(), contact, 0);
                this.setMemberRole(groupChat.getJid(), contact, 1);
            }
        } else {
            EditableParticipant changeParticipant = new EditableParticipant(groupChat.getJid(), contact);

            changeParticipant.setNickname(contact.getLocalPart());
            changeParticipant.setDelegate(contact2);
            changeParticipant.setIndex(2);
            changeParticipant.setAccount(this.account);

            saveParticipant(changeParticipant, true);

            this.setMemberRole(groupChat.getJid(), contact, 0);
            this.setMemberRole(groupChat.getJid(), contact, 1);
        }
    }

    /**
     * Sends one invitation presence to otro, only for a room in state 5. Without encryptedGroups
     * it carries the bare room jid and no password or key. With it, the password and encoded key
     * are encrypted for otro, the room jid only when state is 1, and without a session nothing is
     * sent.
     */
    @Override
    public void setMemberRole(final Jid jid, final Jid otro, final int state) {
        if (engine.submitRequired()) {
            engine.submit(new Runnable() {
                public void run() {
                    setMemberRole(jid, otro, state);
                }
            });
            return;
        }
        GroupChat groupChat = this.getGroupChat(jid);
        if (groupChat != null && groupChat.getType() == 5) {
            String convo = jid.toBareJid();
            String paswdCnf = null;
            String semiencroom = null;

            if (AppConfig.encryptedGroups) {
                OtrSession2 otrSession = getEncryptionSession(otro);
                if (otrSession != null) {
                    if (state == 1) {
                        convo = otrSession.encrypt(jid.toBareJid());
                    }

                    paswdCnf = otrSession.encrypt(groupChat.getPassword());

                    semiencroom = otrSession.encrypt(StringUtils.encode(groupChat.getEncryptionKey().getEncoded()));
                } else {
                    return;
                }
            }

            String packetId = engine.nextPacketId();
            Presence participantEntryWithRoot = Presence.newPresence(packetId, otro, convo, paswdCnf, semiencroom, state);
            engine.send(this.account, packetId, StanzaCodec.serialize(participantEntryWithRoot), true);
        }
    }

    /**
     * createRoom, updateRoom and closeRoom each store the built room in cache and store before
     * telling listeners, so a listener that calls getGroupChat sees the new value.
     */
    private GroupChat createRoom(final EditableGroupChat groupChat) {
        GroupChat newChat = groupChat.build();
        storeRoom(newChat);
        notifyAdded((Contact2) newChat);

        return newChat;
    }

    private void updateRoom(final GroupChat groupChat, final EditableGroupChat newGroupChat) {
        GroupChat newChat = newGroupChat.build();
        storeRoom(newChat);
        notifyChanged((Contact2) groupChat, (Contact2) newChat);
    }

    /**
     * Clears the avatarSent flag so that a later sendJoinPresence for this room sends a join
     * again, then reports the room as removed.
     */
    private void closeRoom(final EditableGroupChat groupChat) {
        GroupChat newChat = groupChat.build();
        this.avatarSent.put(newChat.getJid().toBareJid(), false);

        storeRoom(newChat);

        notifyRemoved((Contact2) newChat);
    }

    /**
     * Rebuilds the participant with a new jid, nickname, user name, index, affiliation and role,
     * saves it and announces both old and new. A null contact becomes Jid.nullJid() before its
     * bare form is taken.
     */
    private void updateParticipant(Jid client, Jid contact, String nick, String pendingCool, int status, Affiliation clientAffiliation, Role clientRole) {

        GroupChat groupChat = getGroupChat(client);

        if (groupChat != null) {
            GroupChatParticipant participant = getParticipant(contact, nick, client);
            Jid session = contact == null ? Jid.nullJid() : contact;
            EditableParticipant changeParticipant = new EditableParticipant(participant);
            changeParticipant.setParticipantJid(new Jid(session.toBareJid()));
            changeParticipant.setNickname(nick);
            changeParticipant.setUserName(pendingCool);
            changeParticipant.setIndex(status);
            changeParticipant.setAffiliation(clientAffiliation);
            changeParticipant.setRole(clientRole);
            GroupChatParticipant modParticipant = changeParticipant.toParticipant();
            this.participantStore.save(modParticipant);

            notifyChanged((Contact2) participant, (Contact2) modParticipant);
        }

    }

    /**
     * User interface trigger events *
     */
    private void notifyAdded(Contact2 created) {
        // Calls each live listener and removes cleared references in place. i advances only after
        // a call, so removing an entry does not skip the one that moves into its slot.
        int i = 0;
        while (i < this.listeners.size()) {
            ItemListener listener = this.listeners.get(i).get();
            if (listener == null) {
                this.listeners.remove(i);
            } else {
                listener.onAdded(created);
                ++i;
            }
        }
    }

    private void notifyChanged(Contact2 oldContact, Contact2 contact) {
        int i = 0;
        while (i < this.listeners.size()) {
            ItemListener listener = this.listeners.get(i).get();
            if (listener == null) {
                this.listeners.remove(i);
            } else {
                listener.onChanged(oldContact, contact);
                ++i;
            }
        }
    }

    private void notifyRemoved(Contact2 contact) {
        int i = 0;
        while (i < this.listeners.size()) {
            ItemListener listener = this.listeners.get(i).get();
            if (listener == null) {
                this.listeners.remove(i);
            } else {
                listener.onRemoved(contact);
                ++i;
            }
        }
    }

    /**
     * Only a rename of the account this manager serves replaces the stored account.
     */
    @Override
    public void accountRenamed(Account2 oldAccount, Account2 newAccount) {
        if (oldAccount.equals(this.account)) {
            this.account = newAccount;
        }
    }

    /**
     * Updates the cache before the store, so a reentrant getGroupChat during save already finds
     * the new room.
     */
    private void storeRoom(GroupChat groupChat) {
        this.getRoomCache().put(groupChat.getJid().toBareJid(), groupChat);
        this.roomStore.save(groupChat);
    }

    /**
     * Creates the map on first use, so callers never see a null cache.
     */
    private Map<String, GroupChat> getRoomCache() {

        if (this.roomCache == null) {
            this.roomCache = new HashMap<String, GroupChat>();
        }
        return this.roomCache;
    }

    /**
     * For each cached room whose in-memory participants include the contact, differing address
     * values reload the room's participants from the store and announce the changed room. The
     * comparison ignores case, so ab12 and AB12 count as equal. If both addresses are null the
     * room is skipped, while a null on only one side triggers the reload. Afterwards each online
     * participant of the contact is announced.
     */
    public void onContactChanged(final Contact2 contact) {
        if (engine.submitRequired()) {
            engine.submit(new Runnable() {
                public void run() {
                    onContactChanged(contact);
                }
            });
            return;
        }

        // Copied because rooms changed in the loop are put back into the same cache.
        List<GroupChat> rooms = new ArrayList<GroupChat>(getRoomCache().values());
        for (GroupChat groupChat : rooms) {
            Map<String, GroupChatParticipant> participants = groupChat.getParticipants();
            if (participants != null) {
                GroupChatParticipant participant = participants.get(contact.getJid().toBareJid());
                if (participant == null || participant.getAddress() == null && contact.getAddress() == null) {
                    continue;
                }
                Log2.log("avatar", "avatar changed compare hash");
                Log2.log("avatar", "avatar changed group name: " + groupChat.getDisplayName());
                Log2.log("avatar", "avatar changed group participant hash: " + participant.getAddress());
                Log2.log("avatar", "avatar changed contact hash: " + contact.getAddress());
                if (participant.getAddress() == null || !participant.getAddress().equalsIgnoreCase(contact.getAddress())) {
                    EditableGroupChat editableGroupChat = new EditableGroupChat(groupChat);
                    loadParticipants(editableGroupChat);
                    GroupChat changedGroupChat = editableGroupChat.build();
                    getRoomCache().put(changedGroupChat.getJid().toBareJid(), changedGroupChat);
                    notifyChanged((Contact2) groupChat, (Contact2) changedGroupChat);

                    Log2.log("avatar", "notify groupchat changed");
                }
            }
        }

        HashSet<GroupChatParticipant> participants = this.getParticipantsOfContact(contact.getJid());
        for (GroupChatParticipant participant : participants) {
            notifyChanged((Contact2) null, (Contact2) participant);
        }
    }

    /**
     * Sends three list requests, for admin, member and owner affiliations. Each id is recorded in
     * pendingPacketIds before sending, so its DataForm reply is routed to onAffiliationList.
     */
    private void requestAffiliationLists(final Jid jid) {
        if (engine.submitRequired()) {
            engine.submit(new Runnable() {
                public void run() {
                    requestAffiliationLists(jid);
                }
            });
            return;
        }
        String packetIdStr = this.engine.nextPacketId();
        pendingPacketIds.add(packetIdStr);

        String xmlDataForm = StanzaCodec.serialize(DataForm.createFormWithElement(packetIdStr, jid, Affiliation.ADMIN));
        engine.send(this.account, packetIdStr, xmlDataForm, false);

        String listAdminPacketId = this.engine.nextPacketId();
        pendingPacketIds.add(listAdminPacketId);

        String listAdminSend = StanzaCodec.serialize(DataForm.createFormWithElement(listAdminPacketId, jid, Affiliation.MEMBER));
        engine.send(this.account, listAdminPacketId, listAdminSend, false);

        String listMemberPacketId = this.engine.nextPacketId();
        pendingPacketIds.add(listMemberPacketId);

        String listMembersend = StanzaCodec.serialize(DataForm.createFormWithElement(listMemberPacketId, jid, Affiliation.OWNER));
        engine.send(this.account, listMemberPacketId, listMembersend, false);
    }

    /**
     * Applies one affiliation list, only for a room in state 5 or an owned room in state 1. Stored
     * participants with that affiliation but missing from the list are deleted. Listed ones are
     * removed from listed, and when one of them is the account with a different affiliation, the
     * room's affiliation is updated to match. Entries left in listed are added as occupants, and
     * the join is resent.
     */
    private void onAffiliationList(final Jid roomJid, final Affiliation affiliation, final Map<String, GroupChatParticipant> listed) {
        if (engine.submitRequired()) {
            engine.submit(new Runnable() {
                public void run() {
                    onAffiliationList(roomJid, affiliation, listed);
                }
            });
            return;
        }
        if (affiliation != null && listed != null) {
            GroupChat groupChat = getGroupChat(roomJid);
            if (groupChat != null && (groupChat.getType() == 5 || groupChat.getType() == 1 && groupChat.hasAffiliation(Affiliation.OWNER))) {
                for (GroupChatParticipant participant : participantStore.getFilteredParticipants(roomJid, affiliation)) {
                    if (participant.getJid() == null) {
                        continue;
                    }
                    if (!listed.containsKey(participant.getJid().toBareJid())) {
                        participantStore.removeParticipant(roomJid, participant.getNickname());
                        continue;
                    }
                    listed.remove(participant.getJid().toBareJid());
                    if (this.account.getUsername().equals(participant.getJid().toBareJid()) && !groupChat.getAffiliation().equals(participant.getAffiliation())) {
                        EditableGroupChat changeset = new EditableGroupChat(groupChat);
                        changeset.setAffiliation(participant.getAffiliation());
                        updateRoom(groupChat, changeset);
                    }
                }
                for (Map.Entry<String, GroupChatParticipant> entry : listed.entrySet()) {
                    GroupChatParticipant value = entry.getValue();
                    onParticipantPresence(roomJid, value.getJid(), value.getNickname(), null, value.getAffiliation(), value.getRole());
                }
                sendJoinPresence(roomJid, true);
            }
        }
    }

    /**
     * Finishes room setup and is skipped for a room already in state 5. The state is set to 5
     * first, because setMemberRole sends only in that state. Then each participant of type 1 gets
     * both invitation presences and is updated to index 2, and the display name goes out as
     * subject, which depends on the avatarSent flag set earlier.
     */
    private void onConfigured(Jid groupJid) {
        GroupChat groupChat = getGroupChat(groupJid);
        if (groupChat != null) {
            if (groupChat.getType() == 5) {
                return;
            }

            setConnectionState(groupJid, 5);

            HashSet<GroupChatParticipant> participants = participantStore.getParticipants(groupJid);

            for (GroupChatParticipant otrParticipant : participants) {
                if (otrParticipant.getType() != 1) {
                } else {
                    setMemberRole(groupJid, otrParticipant.getJid(), 0);

                    setMemberRole(groupJid, otrParticipant.getJid(), 1);

                    updateParticipant(groupJid, otrParticipant.getJid(), otrParticipant.getNickname(), otrParticipant.getAddress(), 2, otrParticipant.getAffiliation(), otrParticipant.getRole());
                }
            }

            sendSubject(groupJid, groupChat.getDisplayName());
        }
    }

    @Override
    public void accountAdded(Account2 account) {
    }

    @Override
    public void notifyEvent(PacketSender engine, Account2 account, Object object) {
    }

}
