/*
 * Keeps call state for one account and contact: whether OTR is active, an AES session key, and the
 * chat that call events are logged to. The constructor borrows the contact's chat history to read
 * its mode and starts OTR only in debug mode when that mode is "encrypted". It then registers with
 * the chat manager as a message listener, picks up the existing chat and releases the history.
 * onMessageAdded can later switch the logging chat to a newly added chat with the same contact.
 * The session key is shared through the OTR context: getFingerprint sends it out encrypted and
 * importSessionKey decrypts a received one.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;
import util.StringUtils;
import app.ui.helpers.ByteUtils2;
import sasl.Jid;

public class OtrSession implements otr.OtrHost, MessageActionListener {

    /**
     * showCallStatus writes to this chat; the constructor sets it and onMessageAdded may replace
     * it.
     */
    private ChatSession callEvent;
    public String sessionId;
    public boolean otrActive;
    /**
     * Created by the first getSessionKey call or replaced by importSessionKey; getFingerprint and
     * getKeyString read the field directly.
     */
    private SecretKeySpec sessionKey;
    private otr.OtrSession2 otrContext;
    public Jid localContact;
    public Jid remoteContact;
    public Jid peer;

    public String fingerprintText;
    public String publicKeyText;

    public boolean encrypted;

    public List<app.xmpp.IceCandidate> pendingMessages;

    public Map<Jid, String> displayNames = new HashMap<>();
    public Map<Jid, String> statusTexts = new HashMap<>();
    public List<Jid> knownContacts = new ArrayList<>();

    public Map<Jid, List<app.xmpp.IceCandidate>> messagesByContact = new HashMap<>();

    private Account2 protocol;
    private Contact2 account;
    private PacketSender taskQueue;

    private ChatHistory hostSession;
    private ChatManager chatTransport;

    public OtrSession(PacketSender taskQueue, Contact2 account, Account2 protocol) {
        this.taskQueue = taskQueue;
        this.account = account;
        this.protocol = protocol;

        ChatHistoryStore store = new ChatHistoryRepository(this.protocol);
        try {
            // The finally block releases the borrowed history whenever the borrow returned
            // non-null, even if a later step throws.
            hostSession = store.borrow(
                    account.getJid(), true, false);

            if (hostSession == null) {
                this.otrActive = false;
            }
            assert hostSession != null;
            String mode = hostSession.getId().getEncodedMessage();
            // otrActive ends up true only when debug mode is on and the stored mode equals
            // "encrypted"; in every other case it is false.
            if (AppConfig.debugMode) {
                if (!mode.equals("encrypted")) {
                    this.otrActive = false;
                } else {
                    this.otrActive = true;

                    startOtr();
                }
            } else {
                this.otrActive = false;
            }

            this.chatTransport = ConnectionManager.getProfile(protocol);
            this.chatTransport.attach(this);
            // the chat the call log goes to (onMessageAdded only sees chats opened later)
            this.setCallEvent(this.chatTransport.getChat(account.getJid(), protocol, false));
        } finally {
            if (hostSession != null) {
                store.release(hostSession);
            }
        }
    }

    private void startOtr() {
        // Re-run on the queue's own thread when called from elsewhere
        if (this.taskQueue.submitRequired()) {
            this.taskQueue.submit(new Runnable() {
                @Override
                public void run() {
                    startOtr();
                }
            });
            return;
        }
        // The OTR context is created at most once, and only when OTR is enabled in config; a
        // repeat call with a context already present does nothing.
        if (otrContext == null && AppConfig.OTR_ENABLED) {
            this.otrContext = new otr.OtrSession2(this.hostSession.getId(), this);
            Log2.log("OTR", "Initializing OTR for " + this.account.getJid().getDisplayName());
            this.otrContext.startOtr();
        }
    }

    public SecretKeySpec getSessionKey() {
        if (sessionKey == null) {
            sessionKey = otr.CryptoUtil.generateAesKey();
        }
        return sessionKey;
    }

    public String getFingerprint() {
        // The raw key bytes are hex-encoded and that text is encrypted with the OTR context.
        return otrContext.encrypt(
                StringUtils.toHex(sessionKey.getEncoded()));
    }

    public boolean importSessionKey(String encryptedKey) {
        String decryptedKey = this.otrContext.decrypt(encryptedKey);
        // A null result from decrypt marks OTR inactive and leaves the current key unchanged.
        if (decryptedKey == null) {
            this.otrActive = false;
            return false;
        }

        this.otrActive = true;
        // On success the decrypted hex is turned back into bytes as an AES key, reversing
        // getFingerprint's encoding.
        this.sessionKey = new SecretKeySpec(
                ByteUtils2.hexToBytes(decryptedKey),"AES");
        return true;
    }

    public void showCallStatus(int direction, long timestamp, boolean sent) {
        // Codes 1 to 6 each select a localized label (1 missed, 2 incoming, 3 outgoing, 4 cancel,
        // 5 no answer, 6 rejected); any other code is still sent, with empty text.
        String text = "";
        if (direction == 4) {
            text= LocalizedStrings.getString("cancel.call");
        } else if (direction == 3) {
            text = LocalizedStrings.getString("outgoing.call");
        } else if (direction == 2) {
            text = LocalizedStrings.getString("incoming.call");
        } else if (direction == 1) {
            text = LocalizedStrings.getString("missed.call");
        } else if (direction == 5) {
            text = LocalizedStrings.getString("call.no.answer");
        } else if (direction == 6) {
            text= LocalizedStrings.getString("call.rejected");
        }
        callEvent.sendMedia(direction, timestamp, text, sent);
    }

    @Override
    public void notifyMessage(String message, Object data) {

    }

    @Override
    public void notifySignedMessage(String message, String signature, byte[] bytes, Object data) {}

    @Override
    public String encodeMessage(String message, Object id) {
        return null;
    }

    @Override
    public String encodeSignedMessage(String message, String signature, byte[] bytes, Object id) {
        return null;
    }

    @Override
    public void onMessageChanged(ChatSession chatEvent) {

    }

    @Override
    public void onMessageRemoved(ChatSession chatEvent) {

    }

    @Override
    public void onCleared() {

    }

    @Override
    public void onMessageAdded(ChatSession chatEvent) {
        // Chats from other accounts are ignored, and so are chats whose peer's bare JID differs
        // from this contact's; comparing bare JIDs lets other resources of the same contact still
        // match.
        if (!chatEvent.getAccount().equals(protocol)) {
            return;
        }
        Jid account = chatEvent.getPeer();
        if (!account.toBareJid().equals(this.account.getJid().toBareJid())) {
            return;
        }
        this.setCallEvent(chatEvent);
    }


    @Override
    public void onLoaded() {

    }

    public void setCallEvent(ChatSession callEvent) {
        this.callEvent = callEvent;
    }

    /**
     * Gives the same hex form that getFingerprint encrypts, here left unencrypted.
     */
    public String getKeyString() {
        return StringUtils.toHex(this.sessionKey.getEncoded());
    }
}
