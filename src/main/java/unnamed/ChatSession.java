/*
 * Keeps one conversation with one peer JID. Outgoing text, pictures, audio, documents, GIFs and
 * file transfers are built here, appended to a ChatHistory, and sent by one of three routes: OTR,
 * EAX encryption with the group key, or plain encoding. The history is stored through
 * ChatHistoryStore after changes. Incoming packets enter through receive, which buffers them while
 * queueing, applies delivery receipts, re-acknowledges duplicates, or passes bodies on for
 * decryption; the OtrHost callbacks (notifySignedMessage, encodeSignedMessage) finish storing or
 * sending them. Most public methods hop onto the PacketSender's thread before touching state.
 * Weakly held ChatEventSink2 listeners receive OTR state, typing and message-count updates.
 */
package unnamed;

import codec.TextCodec;
import app.groupchat.GroupChat;
import app.ui.helpers.StanzaCodec;
import app.image.Bitmap2;
import app.image.ImageCodec;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import net.jalvovia.Url;
import otr.DataEncryptor;
import otr.EncryptedMessage;
import otr.OtrException;
import otr.OtrHost;
import otr.OtrSession2;
import sasl.Jid;
import app.services.EventProvider;
import app.services.ImageUtilProvider;
import app.services.ZipProvider;
import util.StringUtils;
import app.xmpp.JingleIq;

/**
 * Implements OtrHost so the OTR session can call notifyMessage or notifySignedMessage with
 * decrypted input, and encodeMessage or encodeSignedMessage to put ciphertext on the wire.
 */
public class ChatSession implements OtrHost {

    /**
     * This is shared by every session. It supplies the fresh 16-byte values passed as keys to
     * sendOtrEncrypted, and the per-item file-transfer keys in resendPending.
     */
    private final static SecureRandom random = new SecureRandom();
    private final PacketSender connection;
    private final ChatHistoryStore store;
    /**
     * Full-size picture bytes are saved here, keyed by peer and packet id. The same store is also
     * handed to StanzaCodec.serializeEncryptedMessage.
     */
    private final SecureStorage fileStore;

    /**
     * Stays null until setChat runs. A few methods check for null, but most dereference it
     * directly, so setChat must come before them.
     */
    private ChatHistory chat;
    private Account2 account;
    /**
     * Created lazily by initOtr, and only for sessions that are not local. sendOtrEncrypted,
     * sendOtrPlain and refreshOtr all use it.
     */
    private OtrSession2 otrSession;

    private Jid user;
    /**
     * When true, the session takes the group path: group-key encryption instead of OTR, no acks,
     * no expiry on outgoing items, and no rewriting of the peer JID from incoming resources.
     */
    private boolean local;
    private String topic;
    /**
     * Read only by resendPending. While false, resending stops at the first item whose flags equal
     * 1.
     */
    private boolean paused;
    /**
     * Turning this on triggers resendPending, and it is required before refreshOtr will restart
     * OTR.
     */
    private boolean keepAlive;
    /**
     * While true, receive stores packets in pendingPackets instead of processing them. flushQueue
     * later replays them in arrival order.
     */
    private boolean queueing = false; /** Queue incoming packets */
    /**
     * Holds the wall-clock milliseconds of the last OTR start or OTR state change. refreshOtr
     * waits until 30 seconds have passed since this moment.
     */
    private long lastSendTime;
    /**
     * Starts from chat.countAll(). It goes up by one for each incoming message that decrypts, and
     * down (never below zero) when items are acknowledged or flushed. Listeners receive it through
     * onMediaLoaded.
     */
    private int messageCount;
    /**
     * Exists only between startQueueing and flushQueue; it is null outside that window.
     */
    private List<ChatMessageAction> pendingPackets;
    /**
     * A LinkedHashSet, so a packet equal to one already queued is dropped and insertion order is
     * kept. It is created lazily and set back to null by flushQueued.
     */
    private Set<ChatMessageAction> queuedPackets;
    /**
     * Long.MIN_VALUE means unset, and getExpiry then falls back to the account creation time.
     * setChat uses -1 for bot peers.
     */
    private long expiry = Long.MIN_VALUE;
    /**
     * Held weakly, so a listener that has been garbage-collected just leaves a cleared reference.
     * Those are pruned during each notify loop and in removeListener.
     */
    protected List<WeakReference<ChatEventSink2>> listeners = new ArrayList<WeakReference<ChatEventSink2>>();

    public ChatSession(PacketSender connection, ChatHistoryStore store, SecureStorage fileStore, Jid user, Account2 account) {
        this.connection = connection;
        this.store = store;
        this.user = user;
        this.account = account;
        this.lastSendTime = 0;
        this.keepAlive = false;
        this.fileStore = fileStore;
    }

    public ChatHistory getChat() {
        return chat;
    }

    /**
     * Expiry is derived from the history. A recorded last timestamp becomes the expiry for normal
     * peers, and bots get -1; with no timestamp, only bots are changed. For example, lastTimestamp
     * 1000 gives expiry 1000 for a normal peer and -1 for a bot.
     */
    public void setChat(ChatHistory chat) {
        this.chat = chat;
        
        if (this.chat != null) {
            if (chat.getLastTimestamp() != Long.MIN_VALUE) {
                if (!isBot()) {
                    expiry = chat.getLastTimestamp();
                } else {
                    expiry = -1;
                }

            } else {
                if (isBot()) {
                    expiry = -1L;
                }
            }

            // Count and topic load only when a history is given, so passing null keeps the
            // previous messageCount and topic.
            messageCount = chat.countAll();
            topic = chat.getStatusText();
        }        
    }

    /**
     * Adds the RosterListener to the history. Off the connection thread it reposts itself with
     * submitOnTop rather than submit. On the right thread it does nothing if no history is
     * attached yet.
     */
    public void dispatch(final RosterListener listener) {
        if (connection.submitRequired()) {
            connection.submitOnTop(new Runnable() {

                public void run() {
                    dispatch(listener);
                }
            });
            return;
        }

        if (chat == null) {
            return;
        }

        chat.addListener(listener);
    }

    /**
     * Removes the RosterListener from the history, reposting itself with an ordinary submit when
     * off the connection thread.
     */
    public void dispatchNow(final RosterListener listener) {
        if (connection.submitRequired()) {
            connection.submit(new Runnable() {

                public void run() {
                    dispatchNow(listener);
                }
            });
            return;
        }

        if (chat == null) {
            return;
        }

        chat.removeListener(listener);
    }

    /**
     * Matches the peer's local part against four fixed names, or its bare JID against
     * AppConfig.botServer. Bot chats get expiry -1 and are skipped by resendPending.
     */
    private boolean isBot() {
        return user.getLocalPart().equals("cuacabot") || user.getLocalPart().equals("terjemahanbot") ||
                user.getLocalPart().equals("weatherbot") || user.getLocalPart().equals("translatebot") || user.toBareJid().equals(AppConfig.botServer);
    }

    public long getExpiry() {
        if (expiry == Long.MIN_VALUE) {
            // Without an explicit expiry, outgoing items are labelled with the account's creation
            // time.
            return account.getCreatedTime();
        }
        return expiry;
    }

    public void setExpiry(long expiry) {
        // Also writes the value into the history, so chat must be set.
        this.expiry = expiry;
        chat.setLastTimestamp(expiry);
    }

    public Jid getPeer() {
        return user;
    }

    /**
     * Blocks the caller. Off the connection thread it submits itself, then waits on the result
     * array until the task calls notify. The monitor is held while submitting, so the task's
     * notify cannot run until wait has released the monitor. Notifying in finally wakes the caller
     * even if the task throws. An interrupt ends the wait early, and whatever result[0] holds is
     * returned, possibly null.
     */
    public ChatItemModel getLastPacket() {
        if (connection.submitRequired()) {
            final Object[] result = new Object[1];
            synchronized (result) {
                connection.submit(new Runnable() {

                    public void run() {
                        try {
                            result[0] = getLastPacket();
                        } finally {
                            synchronized (result) {
                                result.notify();
                            }
                        }
                    }
                });
                try {
                    result.wait();
                } catch (InterruptedException ignored) {
                }
            }
            return (ChatItemModel) result[0];
        }

        if (chat != null) {
            // Reads the last item under the history's own lock.
            synchronized (chat.getLock()) {
                return chat.getLast();
            }
        }

        return null;
    }

    /**
     * Starts OTR at most once per session, and only when OTR is enabled and the chat is not local.
     * Resetting lastSendTime makes refreshOtr's 30-second window count from this start.
     */
    public void initOtr() {
        if (connection.submitRequired()) {
            connection.submit(new Runnable() {

                public void run() {
                    initOtr();
                }
            });
            return;
        }

        if (otrSession == null && AppConfig.OTR_ENABLED) {
            if (!local) {
                otrSession = new OtrSession2(chat.getId(), this);
                Log2.log("OTR", "Initializing OTR for " + user.getDisplayName());
                otrSession.startOtr();
                lastSendTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Start queueing packets until flushQueue is called.
     */
    public void startQueueing() {
        // Calling this again while already queueing keeps the existing buffer.
        if (!queueing) {
            pendingPackets = new LinkedList<ChatMessageAction>();
            queueing = true;
        }
    }

    /**
     * Flush the queued packets.
     */
    public void flushQueue() {
        if (queueing) {
            // The flag is cleared before replaying. Otherwise receive would add each replayed
            // packet back into pendingPackets while the loop is iterating over it.
            queueing = false;
            for (ChatMessageAction packet : pendingPackets) {
                receive(packet);
            }
            pendingPackets.clear();
            pendingPackets = null;
            // The history is stored once after the whole batch.
            store.store(chat);
        }
    }

    /**
     * Builds a text route, with an empty label and the session expiry unless the chat is local.
     * The packet id is taken on the caller's thread.
     */
    public ChatItemModel sendText(final String text) {
        TextMessageRoute route;
        if (local) {
            route = TextMessageRoute.createTextRoute(connection.nextPacketId(), user, text);
        } else {
            route = TextMessageRoute.createTextWithLabel(connection.nextPacketId(), user, text, "", getExpiry());
        }

        // The caller receives route.copy() right away, whether the send runs now or later on the
        // connection thread.
        ChatMessageModel model = route.copy();
        if (connection.submitRequired()) {
            final TextMessageRoute packet = route;
            connection.submit(new Runnable() {

                public void run() {
                    sendOutgoing(packet, null);
                }
            });
        } else {
            // Text goes out with a null key, unlike the other senders, which pass 16 random bytes
            // on the OTR path.
            sendOutgoing(route, null);
        }
        
        return model;
    }

    /**
     * Only records a call-log entry in the history. Nothing is sent to the peer, and there is no
     * hop to the connection thread.
     */
    public void sendMedia(int msgType, long duration, String filename, boolean local) {
        CallLogMessage message = CallLogMessage.create(connection.nextPacketId(), user, msgType, duration, filename, local);
        chat.addItems(new ChatMessageAction[] { message });
        store.store(chat);
    }

    /**
     * Shared send pattern: build the item, append it to the history, route it (group key when
     * local, OTR with 16 fresh random bytes otherwise, or plain encodeMessage when OTR is off),
     * then store. Encryption failures are logged inside the helpers, so the item stays in the
     * stored history.
     */
    public void sendChatMessage(final String subject, final String body) {
        if (connection.submitRequired()) {
            connection.submit(new Runnable() {

                public void run() {
                    sendChatMessage(subject, body);
                }
            });
            return;
        }
        
        DraftMessage draft;
        if (local) {
            draft = DraftMessage.create(connection.nextPacketId(), user, subject, body);
        } else {
            draft = DraftMessage.createTimed(connection.nextPacketId(), user, subject, body, getExpiry());
        }

        chat.addItems(new ChatMessageAction[]{draft});
        if (AppConfig.OTR_ENABLED) {
            if (local) {
                sendGroupEncrypted(subject, draft);
            } else {
                byte[] event = new byte[16];
                random.nextBytes(event);
                sendOtrEncrypted(subject, event, draft);
            }            
        } else {
            encodeMessage(subject, (Object) draft);
        }
        store.store(chat);
    }

    /**
     * Same flow as sendChatMessage. The literal "GIF" is the text given for encryption, and the
     * URL rides in the item.
     */
    public void sendGif(final String url) {
        if (connection.submitRequired()) {
            connection.submit(new Runnable() {

                public void run() {
                    sendGif(url);
                }
            });
            return;
        }
        
        OutgoingMessage outgoing;
        if (local) {
            outgoing = OutgoingMessage.createPendingMessage(connection.nextPacketId(), user, "GIF", url);
        } else {
            outgoing = OutgoingMessage.createMessage(connection.nextPacketId(), user, "GIF", url, getExpiry());
        }

        chat.addItems(new ChatMessageAction[]{outgoing});
        if (AppConfig.OTR_ENABLED) {
            if (local) {
                sendGroupEncrypted("GIF", outgoing);
            } else {
                byte[] event = new byte[16];
                random.nextBytes(event);
                sendOtrEncrypted("GIF", event, outgoing);
            }
        } else {
            encodeMessage("GIF", (Object) outgoing);
        }
        store.store(chat);
    }

    /**
     * Encrypts the placeholder with the group's key (EAX) and text-encodes the result. The full
     * text becomes the body. The part after the first placeholder.length() characters becomes the
     * thread id, and the key's encoded bytes serve as the signature. For example, with "GIF" the
     * thread id is the encoded text from index 3 onward.
     */
    private void sendGroupEncrypted(String placeholder, ChatItemModel model) {
        GroupChat group = ConnectionManager.getSession(account).getGroupChat(user);
        DataEncryptor encryptor = new DataEncryptor(group.getEncryptionKey());
        try {
            EncryptedMessage encryptedMessage = encryptor.encryptEax(placeholder.getBytes());
            String encryptedText = TextCodec.getInstance().encode(encryptedMessage.toBytes());
            encodeSignedMessage(encryptedText, encryptedText.substring(placeholder.length()), group.getEncryptionKey().getEncoded(), model);
            
        } catch (GeneralSecurityException e) {
            Log2.error("Chat :: sentToGroupChatEncrypted failed");
        }
    }

    /**
     * Decrypts the model's body text with the group key. The thread id is the first
     * displayMessage.length() characters of the placeholder, or empty when the decrypted text is
     * empty. For example, "hi" decrypted with placeholder "abcdef" gives "ab". On failure the
     * error is logged and nothing is added.
     */
    public void receiveGroupEncrypted(String placeholder, ChatItemModel model) {
        GroupChat group = ConnectionManager.getSession(account).getGroupChat(user);
        DataEncryptor encryptor = new DataEncryptor(group.getEncryptionKey());
        byte[] encoded = TextCodec.getInstance().decode(model.getEntry().getBodyText());
        EncryptedMessage message = new EncryptedMessage(encoded);

        try {
            String displayMessage = new String(encryptor.decryptEax(message));
            String threadId = displayMessage.length() > 0 ? placeholder.substring(0, displayMessage.length()) : "";
            notifySignedMessage(displayMessage, threadId, group.getEncryptionKey().getEncoded(), model);
            
        } catch (GeneralSecurityException e) {
            Log2.error("Chat :: receiveFromGroupChatEncrypted failed");
        }        
    }

    /**
     * Scales the image into a 640x640 box for the stored copy and a 100x100 box for the thumbnail.
     * Quality is 80 for the full image and 10 for the thumbnail. Account type 3 passes size
     * arguments of 50000 and 20000; other accounts pass 0.
     */
    public void sendPicture(final Bitmap2 image, final String label) {
        if (connection.submitRequired()) {
            connection.submit(new Runnable() {

                public void run() {
                    sendPicture(image, label);
                }
            });
            return;
        }

        ImageCodec util = ImageUtilProvider.get();
        Bitmap2 output = util.scaleImage(image, 640, 640);
        Bitmap2 thumbnail = util.scaleImage(image, 100, 100);

        String id = connection.nextPacketId();
        // The full image is saved under the new packet id before the model exists, so the model
        // and the stored file share that id.
        fileStore.save(user, id, util.encodeRegion(output, 80, account.getAccountType() == 3 ? 50000 : 0));

        FileMessage model;
        if (local) {
            model = FileMessage.create(id, user, label, util.encodeRegion(thumbnail, 10, account.getAccountType() == 3 ? 20000 : 0), output.getWidth(), output.getHeight());
        } else {
            model = FileMessage.createTimed(id, user, label, util.encodeRegion(thumbnail, 10, account.getAccountType() == 3 ? 20000 : 0), output.getWidth(), output.getHeight(), getExpiry());
        }
        chat.addItems(new ChatMessageAction[]{ model });

        if (AppConfig.OTR_ENABLED) {
            if (local) {
                // The group path encrypts getBodyText(), while the OTR and plain paths use
                // getBodyString().
                sendGroupEncrypted(model.getEntry().getBodyText(), model);
            } else {
                byte[] event = new byte[16];
                random.nextBytes(event);
                sendOtrEncrypted(model.getEntry().getBodyString(), event, model);
            }
        } else {
            encodeMessage(model.getEntry().getBodyString(), (Object) model);
        }
        store.store(chat);        
    }

    /**
     * Reads the whole file into one buffer sized from file.length(). It saves the bytes through
     * the AvatarStore resolved from ServiceContainer, under the peer's bare JID, and deletes the
     * source file before building the entry. Any I/O or resolution exception is printed, and then
     * nothing is added or sent.
     */
    public void sendAudioFile(final File file, final long length, final String label) {
        if (connection.submitRequired()) {
            connection.submit(new Runnable() {

                public void run() {
                    sendAudioFile(file, length, label);
                }
            });
            return;
        }

        String id = connection.nextPacketId();
        try {
            FileInputStream input = new FileInputStream(file);
            byte[] buffer = new byte[(int) file.length()];
            input.read(buffer);
            input.close();

            // This local variable shadows the fileStore field; audio goes to AvatarStore, not
            // SecureStorage.
            AvatarStore fileStore = (AvatarStore) ServiceContainer.resolve(AvatarStore.class);
            fileStore.save(user.toBareJid(), id, buffer);
            file.delete();

            VoiceChatEntry item;
            if (local) {
                item = VoiceChatEntry.createVoiceEntry(id, user, length, buffer, label);
            } else {
                item = VoiceChatEntry.createVoiceEntry(id, user, length, getExpiry(), buffer, label);
            }
            chat.addItems(new ChatMessageAction[]{item});
            if (AppConfig.OTR_ENABLED) {
                if (local) {
                    sendGroupEncrypted(item.getEntry().getBodyText(), item);
                } else {
                    byte[] event = new byte[16];
                    random.nextBytes(event);
                    sendOtrEncrypted(item.getEntry().getBodyText(), event, item);
                }
            } else {
                encodeMessage(item.getEntry().getBodyText(), (Object) item);
            }
            store.store(chat);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }        
    }

    /**
     * Same build, append, route and store flow as the other senders, for a document body plus its
     * PlaceInfo.
     */
    public void sendDocument(final String contents, final PlaceInfo label) {
        if (connection.submitRequired()) {
            connection.submit(new Runnable() {

                public void run() {
                    sendDocument(contents, label);
                }
            });
            return;
        }

        String id = connection.nextPacketId();
        FileChatEntry item;
        if (local) {
            item = FileChatEntry.createFileEntry(id, user, contents, label);
        } else {
            item = FileChatEntry.createFileEntry(id, user, contents, label, getExpiry());
        }
        chat.addItems(new ChatMessageAction[]{item});

        if (AppConfig.OTR_ENABLED) {
            if (local) {
                sendGroupEncrypted(item.getEntry().getBodyText(), item);
            } else {
                byte[] event = new byte[16];
                random.nextBytes(event);
                sendOtrEncrypted(item.getEntry().getBodyText(), event, item);
            }            
        } else {
            encodeMessage(item.getEntry().getBodyText(), (Object) item);
        }
        store.store(chat);
    }

    /**
     * Passes now=false, so despite the name this takes the session-initiate branch in sendPacket.
     */
    public void sendPacketNow(FileTransfer file) {
        sendPacket(file, false);
    }

    /**
     * When not local, the now flag is passed into the route factory; the local route omits it.
     * Both get the expiry and the account's own JID. now=true requests an upload, otherwise a
     * session initiate is sent. The route is appended to the history only after it is handed off.
     */
    public void sendPacket(FileTransfer transfer, boolean now) {
        String id = connection.nextPacketId();
        FileTransferRoute route;
        if (!local) {
            route = FileTransferRoute.createFileTransfer(id, user, transfer, getExpiry(), new Jid(account.getUsername()), now);
        } else {
            route = FileTransferRoute.createFileTransferDefault(id, user, transfer, getExpiry(), new Jid(account.getUsername()));
        }

        if (now) {
            ConnectionManager.getOptions(account).requestUpload(route, this);
        } else {
            ConnectionManager.getOptions(account).sendSessionInitiate(this, route);
        }

        chat.addItems(new ChatMessageAction[] { route });
        store.store(chat);
    }

    /**
     * Forwards to prepareReceive on the account's options object.
     */
    public void joinGroup(FileTransferModel model) {
        ConnectionManager.getOptions(account).prepareReceive(this, model);
    }

    /**
     * Forwards to cancelTransfer on the account's options object.
     */
    public void leaveGroup(FileTransferModel model) {
        ConnectionManager.getOptions(account).cancelTransfer(model);
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
        // Enabling resends at once; disabling only clears the flag.
        if (keepAlive) {
            resendPending();
        }
    }

    /**
     * Used by sendText. The key is null there, and it only matters on the OTR branch.
     */
    private void sendOutgoing(ChatMessageAction packet, byte[] encryptionKey) {
        chat.addItems(new ChatMessageAction[]{packet});
        if (AppConfig.OTR_ENABLED) {
            if (local) {
                sendGroupEncrypted(packet.getEntry().getBodyText(), packet);
            } else {
                sendOtrEncrypted(packet.getEntry().getBodyString(), encryptionKey, packet);
            }
        } else {
            encodeMessage(packet.getEntry().getBodyString(), (Object) packet);
        }
        store.store(chat);        
    }

    /**
     * The contact crypto's encoded state is compared before and after the send. If it changed,
     * lastSendTime is stamped and listeners get the new state and fingerprint. A failed send is
     * logged, and the comparison still runs.
     */
    private void sendOtrEncrypted(String body, byte[] encryptionKey, ChatMessageAction action) {
        ContactCrypto id = chat.getId();
        String originalAuthState = id.getEncodedMessage();
        try {
            otrSession.send(body, encryptionKey, action);
        } catch (OtrException e) {
            Log2.warn("OTR send failed", e);
        }

        String newAuthState = id.getEncodedMessage();
        if (!newAuthState.equals(originalAuthState)) {
            lastSendTime = System.currentTimeMillis();
            notifyListeners(newAuthState, getFingerprint(id));
        }
    }

    /**
     * Despite the name, this hands an incoming body to otrSession.receive. If the OTR state
     * changed, it also calls resendPending, so items held back until the state became "encrypted"
     * go out.
     */
    private void sendOtrPlain(String body, ChatMessageAction action) {
        ContactCrypto id = chat.getId();
        String originalAuthState = id.getEncodedMessage();
        otrSession.receive(body, action);

        String newAuthState = id.getEncodedMessage();
        if (!newAuthState.equals(originalAuthState)) {
            lastSendTime = System.currentTimeMillis();
            notifyListeners(newAuthState, getFingerprint(id));
            resendPending();
        }
    }

    /**
     * A new listener first receives the current OTR state and fingerprint, plus a count update
     * with previous and current both equal to messageCount. It is registered after that, so it
     * starts in sync.
     */
    public void addListener(final ChatEventSink2 listener) {
        if (connection.submitRequired()) {
            connection.submit(new Runnable() {

                public void run() {
                    addListener(listener);
                }
            });
            return;
        }

        ContactCrypto id = chat.getId();
        listener.onAvatarChanged(user, id.getEncodedMessage(), getFingerprint(id));
        listener.onMediaLoaded(this, messageCount, messageCount, account);
        listeners.add(new WeakReference<ChatEventSink2>(listener));
    }

    /**
     * Does nothing unless OTR is enabled, the chat is not local, keepAlive is on, and the state is
     * not "encrypted".
     */
    public void refreshOtr() {
        if (connection.submitRequired()) {
            connection.submit(new Runnable() {

                public void run() {
                    refreshOtr();
                }
            });
            return;
        }

        if (!AppConfig.OTR_ENABLED) {
            return;
        }

        if (local) {
            return;
        }

        if (keepAlive && !"encrypted".equals(chat.getId().getEncodedMessage())) {
            // Once 30 seconds have passed since lastSendTime, OTR restarts now. Otherwise a
            // one-shot Timer fires for the remainder. For example, 12 seconds elapsed gives 30000
            // - 12000 = 18000 ms, after which refreshOtr re-enters through the submitRequired
            // check.
            if (System.currentTimeMillis() - lastSendTime > 30 * 1000) {
                otrSession.restartOtr();
            } else {
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        refreshOtr();
                        timer.cancel();
                    }
                }, 30 * 1000 - (System.currentTimeMillis() - lastSendTime ));
            }
        }
    }

    /**
     * Returns the contact key bytes only while the state is "encrypted". It returns null in any
     * other state, and also null when reading the key fails.
     */
    private byte[] getFingerprint(ContactCrypto id) {
        if ("encrypted".equals(id.getEncodedMessage())) {
            byte[] fingerprint = null;
            try {
                fingerprint = id.getContactKeyBytes();
            } catch (GeneralSecurityException e) {
                Log2.debug("OTR", "Failed to get contact fingerprint", e);
            }

            return fingerprint;
        }

        return null;
    }

    public void removeListener(final ChatEventSink2 listener) {
        if (connection.submitRequired()) {
            connection.submit(new Runnable() {

                public void run() {
                    removeListener(listener);
                }
            });
            return;
        }

        // The index is not advanced after a removal, so the element that shifts into slot i is
        // still checked. Besides the given listener (matched by equals), cleared references are
        // dropped.
        for (int i = 0; i < listeners.size();) {
            ChatEventSink2 existing = listeners.get(i).get();
            if (existing == null || existing.equals(listener)) {
                listeners.remove(i);
                continue;
            }
            ++i;
        }
    }

    /**
     * Same pruning loop. It forwards the OTR state and public key through onAvatarChanged.
     */
    private void notifyListeners(String state, byte[] publicKey) {
        for (int i = 0; i < listeners.size();) {
            ChatEventSink2 listener = listeners.get(i).get();
            if (listener == null) {
                listeners.remove(i);
                continue;
            }
            listener.onAvatarChanged(user, state, publicKey);
            ++i;
        }
    }

    /**
     * Same pruning loop. It forwards the typing flag from receive and notifySignedMessage through
     * onOnlineChanged.
     */
    private void notifyEncryption(boolean status) {
        for (int i = 0; i < listeners.size();) {
            ChatEventSink2 listener = listeners.get(i).get();
            if (listener == null) {
                listeners.remove(i);
                continue;
            }
            listener.onOnlineChanged(user, status);
            ++i;
        }
    }

    /**
     * Same pruning loop. It forwards old and new message counts through onMediaLoaded.
     */
    private void notifyStateChange(int previous, int current) {
        for (int i = 0; i < listeners.size();) {
            ChatEventSink2 listener = listeners.get(i).get();
            if (listener == null) {
                listeners.remove(i);
                continue;
            }
            listener.onMediaLoaded(this, previous, current, account);
            ++i;
        }
    }

    /**
     * Wipes an item's content once its deadline has passed. There is nothing to do when the delay
     * is -1, when the expiry is Long.MAX_VALUE (no deadline set), or when the body is already
     * empty.
     */
    public void scheduleDeletion(final ChatMessageAction packet) {
        if (connection.submitRequired()) {
            connection.submit(new Runnable() {

                public void run() {
                    scheduleDeletion(packet);
                }
            });
            return;
        }

        MessageState message = (MessageState) packet.getEntry();
        if (message.getDelay() == -1) {
            return;
        }

        if (message.getExpiry() == Long.MAX_VALUE) {
            return;
        }

        if (StringUtils.isEmpty(message.getBodyText())) {
            return;
        }

        ChatMessageAction item = chat.findItem(packet).createView();
        boolean fileTransfer = item instanceof FileTransferModel;
        
        if (fileTransfer) {
            FileTransferModel transfer = (FileTransferModel) item;
            // File transfers in states 6, 13 and 19 are left untouched.
            if (transfer.getState() == 6 ||
                transfer.getState() == 13 ||
                transfer.getState() == 19) {
                return;
            }
        }

        // When isEmpty() reports true, the body and thread id are cleared and the change is
        // stored. The next call then stops at the empty-body check above.
        if (message.isEmpty()) {
            message.setEncryptedBody("");
            message.setThreadId("");
            chat.replaceItem(packet);
            store.store(chat);

            if (fileTransfer) {
                Url url = ((FileTransferModel) item).getContact().transferType;
                // The first seven characters of the URL's string form are dropped to get a path.
                // Deletion is limited to files under the ZipProvider directory.
                File file = new File(url.toString().substring(7));
                String directory = ZipProvider.get().getDirectory();
                if (file.getAbsolutePath().startsWith(directory)) {
                    file.delete();
                }
            }
        } else {
            // Otherwise this method runs again at the expiry. For example, expiry 5000 and
            // currentTime 3000 give a 2000 ms delay, and the timer is cancelled after its one run.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {

                public void run() {
                    scheduleDeletion(packet);
                    timer.cancel();
                    timer.purge();
                }
            }, message.getExpiry() - Message.currentTime());
        }
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    /**
     * Pictures and voice entries are stored and processed before queueing. A file transfer whose
     * name contains ".gif" is replaced by an OutgoingMessage carrying the same MessageState.
     */
    public void queueOutgoing(ChatMessageAction m) {
        if (m instanceof ChatMessageModel2) {
            storePicture(m);
        } else if (m instanceof VoiceMessageEntry) {
            storeAudio(m);   
        } else if (m instanceof FileTransferModel) {
            FileTransferRoute route = (FileTransferRoute) m;
            if (route.getFileName() != null && route.getFileName().contains(".gif")) {
                m = new OutgoingMessage(route.getFileName(), (MessageState) m.getEntry());
            }
        }

        if (queuedPackets == null) {
            queuedPackets = new LinkedHashSet<ChatMessageAction>();
        }
        queuedPackets.add(m);
    }

    /**
     * Appends every queued packet in insertion order with one addItems call and one store. The set
     * is then discarded, so the next queueOutgoing creates a fresh one.
     */
    public void flushQueued() {
        if (queuedPackets == null) {
            return;
        }

        ChatMessageAction[] items = new ChatMessageAction[queuedPackets.size()];
        items = queuedPackets.toArray(items);
        chat.addItems(items);
        store.store(chat);
        queuedPackets.clear();
        queuedPackets = null;
    }

    /**
     * Records the notice in the history only; nothing is sent.
     */
    public void sendNotice(MutableGroupChatNotification notice) {
        chat.addItems(new ChatMessageAction[] { notice });
        store.store(chat);
    }

    public int getMessageCount() {
        return messageCount;
    }

    /**
     * Forwards loadMore on the connection thread.
     */
    public void sendSystem(final IntListener listener) {
        if (connection.submitRequired()) {
            connection.submit(new Runnable() {

                public void run() {
                    sendSystem(listener);
                }
            });
            return;
        }

        chat.loadMore(listener);
    }

    /**
     * Turns a Jingle request into an incoming file-transfer item. The id is the session id, from
     * and to are swapped relative to the request, the body is "file", and the delay is the request
     * timestamp. The item goes through receive, so queueing, receipt and duplicate handling apply.
     * This method does not hop threads.
     */
    public FileTransferRoute sendFile(JingleIq request, byte[] encryptionKey) {
        Message stub = new Message.MessageBuilder()
                        .setId(request.getSessionId())
                        .setFrom(request.getTo())
                        .setTo(request.getFrom())
                        .setBody("file")
                        .setDelay(request.getTimestamp())
                        .setOffline(false).build();

        FileTransferRoute model = new FileTransferRoute(11, true, new MessageState(stub), request, request.getTransport());
        model.setEncryptionKey(encryptionKey);
        receive(model);

        return model;
    }

    /**
     * Updates the transfer's state on the connection thread, then replaces the item and stores the
     * history.
     */
    public void setFileState(final FileTransferRoute model, final int state) {
        if (connection.submitRequired()) {
            connection.submit(new Runnable() {

                public void run() {
                    setFileState(model, state);
                }
            });
            return;
        }

        Log2.log("jj", "change state");
        model.setState(state);
        chat.replaceItem(model);
        store.store(chat);
    }

    /**
     * Forwards to fetchUploadUrl on the account's options object.
     */
    public void unregisterGroupModel(FileTransferModel model) {
        ConnectionManager.getOptions(account).fetchUploadUrl(model);
    }

    public void setAccount(Account2 account) {
        this.account = account;
    }

    /**
     * Plain variant: empty thread id and no signature.
     */
    @Override
    public void notifyMessage(String encryptedBody, Object context) {
        notifySignedMessage(encryptedBody, "", null, context);
    }

    /**
     * Callback for decrypted input. Body and thread id are padded and written into the packet's
     * MessageState, and metadata is decrypted with the signature when OTR is on. Media is
     * post-processed as in receiveStored. The packet is then appended, counted, acknowledged and
     * stored. On GeneralSecurityException nothing is added, counted or acknowledged.
     */
    @Override
    public void notifySignedMessage(String encryptedBody, String threadId, byte[] signature, Object context) {
        encryptedBody = StringUtils.pad(encryptedBody);
        threadId = StringUtils.pad(threadId);

        if (!(context instanceof ChatMessageAction)) {
            Log2.error("Received OTR message without a context");
            return;
        }

        ChatMessageAction packet = (ChatMessageAction) context;
        MessageState message = (MessageState) packet.getEntry();
        message.setEncryptedBody(encryptedBody);
        message.setThreadId(threadId);
        try {
            if (AppConfig.OTR_ENABLED) {
                StanzaCodec.decryptModel(packet, signature);
            }

            if (packet instanceof FileMessage) {
                storePicture(packet);
            } else if (packet instanceof VoiceChatEntry) {
                storeAudio(packet);
            } else if (packet instanceof FileTransferRoute) {
                FileTransferRoute route = (FileTransferRoute) packet;
                if (route.getFileName() != null && route.getFileName().contains(".gif")) {
                    packet = new OutgoingMessage(route.getFileName(), message);
                }
            }

            chat.addItems(new ChatMessageAction[]{packet});
            // The first argument is read before the increment, so a count of 4 reaches listeners
            // as (4, 5).
            notifyStateChange(messageCount, ++messageCount);
            // An ACTIVE chat state turns the typing indicator off.
            if (packet.getEntry().getChatState() == Message.ChatState.ACTIVE) {
                notifyEncryption(false);
            }
            sendAck(message.getId());
            store.store(chat);
        } catch (GeneralSecurityException e) {
            Log2.debug("OTR", "Failed to decrypt metadata", e);
        }
    }

    /**
     * Passes a null thread id, which encodeSignedMessage replaces with the ciphertext itself when
     * the context is a packet.
     */
    @Override
    public String encodeMessage(String encrypted, Object context) {
        return encodeSignedMessage(encrypted, null, null, context);
    }

    @Override
    public String encodeSignedMessage(String encrypted, String threadId, byte[] signature, Object context) {
        ChatMessageAction packet;
        String id;

        if (context instanceof ChatMessageAction) {
            if (threadId == null) {
                threadId = encrypted;
            }

            packet = (ChatMessageAction) context;
            MessageState message = (MessageState) packet.getEntry();
            if (packet.getEntry().getType() == Message.MessageType.GROUPCHAT) {
                message.setSender(new Jid(user.toBareJid()));
            } else {
                message.setSender(user);
            }
            message.setEncryptedBody(encrypted);
            message.setThreadId(threadId);
            id = message.getId();
        } else {
            id = connection.nextPacketId();
            packet = TextMessageRoute.createTextWithLabel(id, user, encrypted, threadId, -1L);
            ((MessageState) packet.getEntry()).setRead(false);
        }
        
        try {
            connection.send(account, id, StanzaCodec.serializeEncryptedMessage(packet, signature, fileStore), true);
            return id;
        } catch (GeneralSecurityException e) {
            Log2.debug("OTR", "Failed to encrypt packet", e);
        }

        return null;
    }

    public String getTopic() {
        return topic;
    }

    /**
     * Stores the topic on the session and, when a history is attached, writes it as status text
     * and persists it.
     */
    public void setTopic(final String topic) {
        if (connection.submitRequired()) {
            connection.submit(new Runnable() {

                public void run() {
                    setTopic(topic);
                }
            });
            return;
        }

        this.topic = topic;
        if (chat != null) {
            chat.setStatusText(topic);
            store.store(chat);
        }
    }

    /**
     * Sends a chat-state packet without encryption and without adding it to the history.
     */
    public void sendChatState(final Message.ChatState state) {
        if (connection.submitRequired()) {
            connection.submit(new Runnable() {

                public void run() {
                    sendChatState(state);
                }
            });
            return;
        }

        String id = connection.nextPacketId();
        String encrypted = StanzaCodec.serializeMessage(TextMessageRoute.createFromType(id, user, state));
        connection.send(account, id, encrypted, false);
    }

    /**
     * Marks an incoming item handled with status 16. Group-chat notifications are skipped, and an
     * alternate-key lookup is tried when the direct one misses. It also returns early if the item
     * is valid, already has flags 16, or is unencrypted with zero delay.
     */
    public void acknowledge(final ChatItemModel item, final boolean dismiss) {
        if (connection.submitRequired()) {
            connection.submit(new Runnable() {

                public void run() {
                    acknowledge(item, dismiss);
                }
            });
            return;
        }
        
        // instanceof is false for null, so a missing item falls through to the alternate-key
        // lookup.
        ChatItemModel existing = chat.findItem(item);
        if (existing instanceof GroupChatNotificationModel) {
            return;
        }

        if (existing == null) {
            existing = chat.findByAlternateKey(item);
            if (existing == null) {
                return;
            }
        }

        if (existing.isValid()) {
            return;
        }
        
        if (existing.getFlags() == 16) {
            return;
        }

        Message message = existing.getEntry();
        if (!message.isEncrypted() && message.getDelay() == 0) {
            return;
        }

        ChatMessageAction packet = existing.createView();
        MessageState metadata = (MessageState) packet.getEntry();
        metadata.setStatus((short) 16);

        long ntfTime;
        // On dismiss, a timed ack is sent. If a delay is set but no expiry yet, the expiry becomes
        // now + delay and the id is regenerated. For example, delay 10000 at time 50000 gives
        // 60000. Without dismiss, the id is regenerated from the caller's item expiry.
        if (dismiss) {
            long delay = metadata.getDelay();
            ntfTime = metadata.getExpiry();
            if (delay != -1 && ntfTime == Long.MAX_VALUE) {
                ntfTime = Message.currentTime() + delay;
                metadata.generateId(ntfTime);
            }

            sendAckAt(message.getId(), ntfTime);
        } else {
            metadata.generateId(item.getEntry().getExpiry());
        }
        
        scheduleDeletion(packet);

        int previous = messageCount;
        // Decrements and then clamps, so a count of 0 stays 0 instead of becoming -1.
        messageCount = Math.max(0, --messageCount);
        notifyStateChange(previous, messageCount);

        chat.replaceItem(packet);
        store.store(chat);
    }

    public void acceptAudio(final VoiceChatEntry item) {
        if (connection.submitRequired()) {
            connection.submit(new Runnable() {

                public void run() {
                    acceptAudio(item);
                }
            });
            return;
        }

        // Marks the voice entry played if it was not already, then writes it back.
        if (!item.isPlayed()) {
            item.setPlayed(true);
        }

        chat.replaceItem(item);
        store.store(chat);
    }

    /**
     * Adds the delay to the first time, raises the result to at least originalDelay, then caps it
     * at maxTime + delay. For example, (100, 60, 50, 120) gives 150, stays 150 after max(150,
     * 120), then is capped to 110.
     */
    private long clampTime(long originalTime, long maxTime, long delay, long originalDelay) {
        long suggestedTime = originalTime + delay;
        return Math.min(Math.max(suggestedTime, originalDelay), maxTime + delay);
    }

    public SecureStorage getFileStore() {
        return fileStore;
    }

    /**
     * Rebuilds a picture's thumbnail. It only proceeds when the stored item is a
     * ChatMessageModel2, and the view is then taken from the passed item.
     */
    public void regenerateThumbnail(final ChatItemModel item) {
        if (connection.submitRequired()) {
            connection.submit(new Runnable() {

                public void run() {
                    regenerateThumbnail(item);
                }
            });
            return;
        }

        ChatItemModel existing = chat.findItem(item);
        if (!(existing instanceof ChatMessageModel2)) {
            return;
        }

        FileMessage picture = (FileMessage) (item).createView();
        // storePicture writes the decoded width into status and the height into retries, so
        // non-zero values mean the image has already been processed.
        if (picture.getStatus() != 0 || picture.getRetries() != 0) {
            return;
        }

        ImageCodec util = ImageUtilProvider.get();
        try {
            Bitmap2 decodedImage = util.decodeImage(picture.getData());
            if (decodedImage == null) {
                return;
            }

            picture.setStatus(decodedImage.getWidth());
            picture.setRetries(decodedImage.getHeight());
            // Thumbnail settings match storePicture: a 100x100 box, quality 10, and 20000 for
            // account type 3.
            picture.setBytes(util.encodeRegion(util.scaleImage(decodedImage, 100, 100), 10, account.getAccountType() == 3 ? 20000 : 0));
            chat.replaceItem(picture);
            store.store(chat);
        } catch (OutOfMemoryError e) {
            Log2.log("ChatPicture", "Failed to create image - OutOfMemory");
        }
    }

    /**
     * Passes the string to verifyFingerprint, then looks it up as an item key. A match gets
     * receipt status 1 and the history is stored.
     */
    public void retractMessage(final String displayMessage) {
        if (connection.submitRequired()) {
            connection.submit(new Runnable() {

                public void run() {
                    retractMessage(displayMessage);
                }
            });
            return;
        }

        ContactCrypto id = chat.getId();
        id.verifyFingerprint(displayMessage);

        ChatItemModel untrustedMsg = chat.findByKey(displayMessage);
        if (untrustedMsg != null) {
            applyReceipt(displayMessage, untrustedMsg.createView(), (short) 1);
            store.store(chat);
        }
    }

    /**
     * Entry point for incoming packets. The rules below run in order, and an earlier return skips
     * the final store.
     */
    public void receive(ChatMessageAction action) {
        // Handle queued packets separately from real-time ones
        if (queueing) {
            pendingPackets.add(action);
            return;
        }
        Message message = action.getEntry();
        if (message.getType().equals(Message.MessageType.ERROR)) {
            // Clear the stored fingerprint on error
            chat.getId().clearFingerprint(message.getId());
            return;
        }

        // Packets whose recipient's bare JID equals the account username are dropped, as are
        // packets already notified.
        if (message.getTo().toBareJid().equals(account.getUsername())) {
            return;
        }
        if (message.isNotified()) {
            return;
        }
        // A non-local chat follows the peer to the resource it last wrote from.
        if (!message.getTo().getResource().equals(user.getResource())) {
            if (!isLocal()) {
                user = message.getTo();
            }
        }

        String ackId = message.getTag();
        String remoteAckId = message.getTagValue();
        // Packets without an id get a fresh one when they have a recipient, so later lookups and
        // acks have a key.
        if (StringUtils.isEmpty(message.getId())) {
            if (message.getTo() != null) {
                action.setMessageId(connection.nextPacketId());
            }
        }

        // Receipts come first: a tag applies status 2, and a tag value applies status 3. Otherwise
        // a packet already in the history is only re-acknowledged.
        if (!StringUtils.isEmpty(ackId)) {
            applyReceipt(ackId, action, (short) 2);
        } else if (!StringUtils.isEmpty(remoteAckId)) {
            applyReceipt(remoteAckId, action, (short) 3);
        } else if (chat.contains(action)) {
            // Duplicate packet prevention
            sendAck(message.getId());
        } else {
            String encrypted = message.getBodyString();
            if (StringUtils.isEmpty(encrypted)) {
                // Notify state
                Message.ChatState state = message.getChatState();
                if (state != null) {
                    // Bodiless packets carry only a chat state. The flag is true only for
                    // COMPOSING, and a packet with neither body nor state returns without storing.
                    notifyEncryption(state == Message.ChatState.COMPOSING && state != Message.ChatState.ACTIVE);
                } else {
                    return;
                }
            } else {
                Contact sender = ConnectionManager.getSettings(account).openSession(user);
                // A CHAT packet from a session whose Contact is selected is only acknowledged
                // here. Other packets are decrypted by the group key, by OTR, or handed straight
                // to notifyMessage.
                if (action.getEntry().getType().equals(Message.MessageType.CHAT) && sender != null && sender.isSelected()) {
                    sendAck(action.getEntry().getId());
                } else if (AppConfig.OTR_ENABLED) {
                    if (local) {
                        receiveGroupEncrypted(encrypted, action);
                    } else {
                        sendOtrPlain(encrypted, action);
                    }
                } else {
                    notifyMessage(encrypted, action);
                }
            }
        }
        store.store(chat);
    }

    /**
     * Looks up the item by id. Its status only moves upward (1, then 2, then 3), unless the item
     * is invalid, in which case it is overwritten. For example, an item at 2 accepts a 3, but a
     * valid item at 3 ignores a 2.
     */
    private void applyReceipt(String ackId, ChatMessageAction action, short status) {
        ChatItemModel item = chat.findByKey(ackId);
        if (item == null) {
            return;
        }
        
        ChatMessageAction action2 = item.createView();
        if (action2.getFlags() < status || !action2.isValid()) {
            action2.setStatus(status);
            // A status-3 receipt on an item with a delay but no expiry gets its id regenerated
            // from the clamped time. Deletion is then scheduled.
            if (status == 3) {
                MessageState message = (MessageState) action2.getEntry();
                if (message.getDelay() != -1 && message.getExpiry() == Long.MAX_VALUE) {
                    message.generateId(clampTime(message.getTimestamp(), action.getSize(), message.getDelay(), action.getEntry().getExpiry()));
                }
                scheduleDeletion(action2);
            }
            chat.replaceItem(action2);
        }
    }

    /**
     * Acks are not sent in local chats. Each ack gets its own packet id, which is different from
     * the id it acknowledges.
     */
    private void sendAck(String id) {
        if (isLocal()) {
            return;
        }
        String pid = connection.nextPacketId();
        String encrypted = StanzaCodec.serializeMessage(TextMessageRoute.createTextMessage(pid, user, id));
        connection.send(account, pid, encrypted, true);
    }

    /**
     * Like sendAck, but the ack carries the expiry time computed by acknowledge or flushPending.
     */
    private void sendAckAt(String id, long expire) {
        if (isLocal()) {
            return;
        }

        String pid = connection.nextPacketId();
        String message = StanzaCodec.serializeMessage(TextMessageRoute.createTimedText(pid, user, id, expire));
        connection.send(account, pid, message, true);
    }

    /**
     * Re-sends unacknowledged items. It does nothing while queueing or for bots. With OTR enabled
     * and a state other than "encrypted", only local chats continue.
     */
    public void resendPending() {
        if (queueing) {
            return;
        }

        if (!chat.getId().getEncodedMessage().equals("encrypted") && AppConfig.OTR_ENABLED) {
            if (!local) {
                return;
            }
        }

        if (isBot()) {
            return;
        }

        for (ChatItemModel item : chat.snapshot()) {
            if (!item.isValid()) {
                continue;
            }

            // Skip items that were already acknowledged
            short flags = item.getFlags();
            // Flags 2, 3 and 48 count as acknowledged. File-transfer items without a file name are
            // skipped.
            if ((flags == 2 || flags == 3) || (flags == 48)) {
                continue;
            }

            if (item instanceof FileTransferModel && ((FileTransferModel)item).getFileName() == null) {
                continue;
            }

            // The first item with flag 1 stops the whole loop for account type 3, or when not
            // paused; later items are not resent in that pass.
            if (account.getAccountType() == 3 && flags == 1) {
                return;
            }

            if (!paused && flags == 1) {
                return;
            }

            byte[] encryptionKey = null;
            // File-transfer items get a fresh random 16-byte key. Other items pass null on the OTR
            // branch.
            if (item.isFileTransfer()) {
                encryptionKey = new byte[16];
                random.nextBytes(encryptionKey);
            }

            if (AppConfig.OTR_ENABLED) {
                if (local) {
                    sendGroupEncrypted(item.getEntry().getBodyString(), item);
                } else {
                    sendOtrEncrypted(item.getEntry().getBodyString(), encryptionKey, item.createView());
                }
            } else {
                encodeMessage(item.getEntry().getBodyString(), (Object) item.createView());
            }
        }
    }

    public Account2 getAccount() {
        return account;
    }

    /**
     * Despite the name, when CLEANUP_ENABLED it runs scheduleDeletion over each recent item.
     * loadRecent() is called again for the bound and for each element.
     */
    public void resendAll() {
        if (connection.submitRequired()) {
            connection.submit(new Runnable() {

                public void run() {
                    resendAll();
                }
            });
            return;
        }

        if (chat != null && AppConfig.CLEANUP_ENABLED) {
            for (int i = 0; i < chat.loadRecent().size(); ++i) {
                scheduleDeletion(((ChatItemModel) chat.loadRecent().get(i)).createView());
            }
        }
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Batch form of acknowledge with dismiss. Every item except unencrypted zero-delay ones gets
     * status 16, a timed ack and a deletion schedule. It returns at once when messageCount is 0.
     * Listeners are notified and the history stored only once, and only if an item was processed.
     */
    public void flushPending() {
        if (connection.submitRequired()) {
            connection.submit(new Runnable() {

                public void run() {
                    flushPending();
                }
            });
            return;

        }

        if (chat == null || messageCount == 0) {
            return;
        }

        boolean process = false;
        int previous = messageCount;
        for (ChatItemModel item : chat.loadAllItems()) {
            Message message = item.getEntry();
            if (!message.isEncrypted() && message.getDelay() == 0) {
                continue;
            }

            ChatMessageAction packet = item.createView();
            MessageState metadata = (MessageState) packet.getEntry();
            long delay = metadata.getDelay();
            long ntfTime = metadata.getExpiry();
            if (delay != -1 && ntfTime == Long.MAX_VALUE) {
                ntfTime = Message.currentTime() + delay;
                metadata.generateId(ntfTime);
            }

            metadata.setStatus((short) 16);
            sendAckAt(message.getId(), ntfTime);
            scheduleDeletion(packet);

            chat.replaceItem(packet);
            messageCount = Math.max(0, --messageCount);
            process = true;
        }

        if (process) {
            notifyStateChange(previous, messageCount);
            store.store(chat);
        }
    }

    /**
     * Looks up the stored transfer, replaces its FileTransfer only when one is given, sets the
     * enabled flag, and stores the history.
     */
    public void sendFileAccept(final FileTransferModel model, final FileTransfer file, final boolean enabled) {
        if (connection.submitRequired()) {
            connection.submit(new Runnable() {

                public void run() {
                    sendFileAccept(model, file, enabled);
                }
            });
            return;
        }

        ChatItemModel item = chat.findItem(model);
        FileTransferRoute route = (FileTransferRoute) ((FileTransferModel)item).createView();
        if (file != null) {
            route.setContact(file);
        }
        route.setEnabled(enabled);
        chat.replaceItem(route);
        store.store(chat);
    }

    /**
     * Handles a packet loaded from storage. With OTR off, its thread id is cleared first. A
     * non-blank tag value makes it a receipt and it is acknowledged. Otherwise a packet with a
     * body that is not yet in the history is flagged encrypted with status 1 and post-processed,
     * then appended and stored. flushPending then runs over the whole history.
     */
    public void receiveStored(ChatMessageAction packet) {
        if (connection.submitRequired()) {
            final ChatMessageAction pending = packet;
            connection.submit(new Runnable() {

                public void run() {
                    receiveStored(pending);
                }
            });
            return;
        }

        if (!AppConfig.OTR_ENABLED) {
            ((MessageState) packet.getEntry()).setThreadId("");
        }

        // Receipts acknowledge the referenced item, messages with a body are added once
        if (!StringUtils.isBlank(packet.getEntry().getTagValue())) {
            acknowledge(packet, false);
        } else if (!StringUtils.isBlank(packet.getEntry().getBodyText()) && !chat.contains(packet)) {
            packet.setEncrypted(true);
            packet.setStatus((short) 1);
            if (packet instanceof FileMessage) {
                storePicture(packet);
            } else if (packet instanceof VoiceChatEntry) {
                storeAudio(packet);
            } else if (packet instanceof FileTransferRoute) {
                FileTransferRoute route = (FileTransferRoute) packet;
                if (route.getFileName() != null && route.getFileName().contains(".gif")) {
                    packet = new OutgoingMessage(route.getFileName(), (MessageState) packet.getEntry());
                }
            }
            chat.addItems(new ChatMessageAction[]{packet});
            store.store(chat);
            flushPending();
        }
    }

    /**
     * Saves the original bytes under the packet id, then tries up to three decodes. A null result
     * and an OutOfMemoryError both count as a failed attempt. On success, width and height go into
     * status and retries, and the data is replaced by a 100x100 thumbnail. If all three attempts
     * fail, the picture keeps its original bytes and fields.
     */
    private void storePicture(ChatMessageAction packet) {
        FileMessage picture = (FileMessage) packet;
        fileStore.save(user, packet.getEntry().getId(), picture.getData());
        ImageCodec util = ImageUtilProvider.get();
        int sizeLimit = 0;
        Bitmap2 decodedImage = null;
        int attempts = 0;
        // Retry decoding a few times, e.g. after running out of memory
        while (decodedImage == null && attempts < 3) {
            try {
                decodedImage = util.decodeImage(picture.getData());
            } catch (OutOfMemoryError e) {
                Log2.log("ChatPicture", "Failed to create image - OutOfMemory");
                decodedImage = null;
            }
            if (decodedImage == null) {
                attempts++;
            }
        }
        if (decodedImage != null) {
            picture.setStatus(decodedImage.getWidth());
            picture.setRetries(decodedImage.getHeight());
            picture.setBytes(util.encodeRegion(util.scaleImage(decodedImage, 100, 100), 10, account.getAccountType() == 3 ? 20000 : sizeLimit));
        }
    }

    /**
     * Saves the audio through AvatarStore under the peer's bare JID. It then writes the bytes to a
     * temporary .mp3 file so EventProvider can measure the duration, and deletes that file.
     * Finally the entry's audio is replaced with an empty array and only the duration is kept.
     */
    private void storeAudio(ChatMessageAction packet) {
        VoiceChatEntry entry = (VoiceChatEntry) packet;
        try {
            ((AvatarStore) ServiceContainer.resolve(AvatarStore.class)).save(user.toBareJid(), packet.getEntry().getId(), entry.getAudio());
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        // Write to a temporary file to measure the duration
        File file = ZipProvider.get().createFile(UUID.randomUUID().toString(), ".mp3");
        try {
            new FileOutputStream(file).write(entry.getAudio());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        long duration = EventProvider.get().getMediaDuration(file);
        file.delete();
        entry.setAudio(new byte[0]);
        entry.setDuration(duration);
    }
}
