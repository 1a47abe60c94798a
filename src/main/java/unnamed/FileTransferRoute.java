/*
 * Mutable file-transfer chat item whose message is held as an observable MessageState, so status,
 * id and encryption updates notify observers. The static factories build the placeholder message
 * for a transfer. Its body is a localized label chosen from the file id prefix, and it is marked
 * offline with the given delay time. getMessage returns copy(), a plain FileTransferModel that
 * holds new Message and FileTransfer objects built from this route's own.
 */
package unnamed;

import sasl.Jid;
import unnamed.Message.MessageBuilder;
import unnamed.Message.MessageType;
import app.xmpp.JingleIq;

public class FileTransferRoute extends FileTransferModel implements ChatMessageAction {

    @Override
    public ChatItemModel getMessage() {
        return copy();
    }

    public static FileTransferRoute create(FileTransfer contact, Message entry, int genericHealthSeverity) {
        // enabled becomes true and genericHealthSeverity becomes the model state; the message is
        // wrapped in a MessageState so the setters can notify.
        return new FileTransferRoute(genericHealthSeverity, contact, true, new MessageState(entry));
    }

    public static FileTransferRoute createFileTransfer(String body, Jid from, FileTransfer contact, long currentTime, Jid to, boolean addOrigin) {
        Message message;
        int status;
        // With addOrigin the message is an encrypted chat message with state 0. Otherwise it is
        // encrypted only when AppConfig.flavor equals AppConfig.appName, and the state is 17.
        if(addOrigin) {
            message = buildFileMessage(body, from, to, contact, currentTime, true, MessageType.CHAT);
            status = 0;
        } else {
            boolean encrypted = AppConfig.flavor.equals(AppConfig.appName);

            message = buildFileMessage(body, from, to, contact, currentTime, encrypted, MessageType.CHAT);
            status = 17;
        }

        return create(contact, message, status);
    }

    /**
     * Group chat variant: the message is unencrypted and the state is 0.
     */
    public static FileTransferRoute createFileTransferDefault(String body, Jid from, FileTransfer contact, long currentTime, Jid to) {
        boolean encrypted = false;
        return create(contact, buildFileMessage(body, from, to, contact, currentTime, encrypted, MessageType.GROUPCHAT), 0);
    }

    private static Message buildFileMessage(String body, Jid from, Jid to, FileTransfer contact, long currentTime, boolean encrypted, MessageType type) {
        // The body parameter becomes the message id; the visible body is the localized string for
        // the file kind.
        MessageBuilder builder = new MessageBuilder()
            .setId(body)
            .setFrom(from)
            .setTo(to)
            .setType(type)
            .setBody(LocalizedStrings.getString(fileKindOf(contact)))
            .setDelay(currentTime)
            .setOffline(true)
            .setEncrypted(encrypted);

        // Encrypted messages get flags 0 and unencrypted ones get flags 32.
        if (encrypted) builder.setFlags((short) 0);
        else builder.setFlags((short) 32);

        return builder.build();
    }

    private static String fileKindOf(FileTransfer contact) {
        // Example: fileId "audio/ogg" gives "audio", "video/mp4" gives "video", and anything else
        // gives "file"; a null fileId throws NullPointerException.
        return contact.fileId.startsWith("audio") ? "audio" : contact.fileId.startsWith("video") ? "video" : "file";
    }

    /**
     * Copy constructor: the message and contact get new objects, while payload and the
     * encryptionKey array are shared by reference with entry.
     */
    public FileTransferRoute(FileTransferModel entry) {
        transferredBytes = entry.transferredBytes;
        // Wrapping in a new MessageState lets this route's setters work even when the source held
        // a plain Message.
        this.entry = new MessageState(entry.entry);

        if (entry.contact != null)
            contact = new FileTransfer(entry.contact);

        state = entry.state;
        enabled = entry.enabled;
        payload = entry.payload;
        fileName = entry.fileName;
        encryptionKey = entry.encryptionKey;
    }

    /**
     * The boolean parameter becomes enabled; state, transfer and message go to the
     * FileTransferModel constructor.
     */
    public FileTransferRoute(int state, FileTransfer entry, boolean firstRoute, MessageState lastContact) {
        super(state, entry, lastContact);
        this.enabled = firstRoute;
    }

    /**
     * Same as the constructor above, but also stores the Jingle IQ as payload.
     */
    public FileTransferRoute(int state, boolean firstRoute, MessageState lastContact, JingleIq hasFirstRoute, FileTransfer hasOwnerContact) {
        super(state, hasOwnerContact, lastContact);
        this.enabled = firstRoute;
        this.payload = hasFirstRoute;
    }

    public FileTransferRoute(int state, boolean hasFirstRoute, MessageState lastContact, FileTransfer ownerContact) {
        super(state, ownerContact, lastContact);
        this.enabled = hasFirstRoute;
    }

    /**
     * Returns a plain FileTransferModel, not a FileTransferRoute, so the result has no
     * ChatMessageAction setters.
     */
    public FileTransferModel copy() {
        FileTransferModel file = new FileTransferModel();
        file.transferredBytes = transferredBytes;
        file.entry = new Message(entry);

        if (contact != null)
            file.contact = new FileTransfer(contact);

        file.state = state;
        file.fileName = fileName;
        file.enabled = enabled;
        file.payload = payload;
        file.encryptionKey = encryptionKey;

        return file;
    }

    /**
     * Leaves contact and payload unset and stores the given MessageState itself, not a copy.
     */
    public FileTransferRoute(int state, String fileName, boolean firstRoute, MessageState lastContact) {
        this.state = state;
        this.fileName = fileName;
        this.enabled = firstRoute;
        this.entry = lastContact;
    }

    /**
     * Each setter casts entry to MessageState and throws ClassCastException if it holds anything
     * else.
     */
    @Override
    public void setStatus(short status) {
        ((MessageState) entry).setStatus(status);
    }

    @Override
    public void setEncrypted(boolean eBody) {
        ((MessageState) entry).setEncrypted(eBody);
    }

    /**
     * A null id throws NullPointerException inside MessageState.
     */
    @Override
    public void setMessageId(String id) {
        ((MessageState) entry).setMessagePacketId(id);
    }

    @Override
    public void setContact(FileTransfer contact) {
        this.contact = contact;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setPayload(JingleIq iq) {
        this.payload = iq;
    }

    public void setEncryptionKey(byte[] encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

}
