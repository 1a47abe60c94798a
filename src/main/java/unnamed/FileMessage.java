/*
 * Holds a chat message entry together with a byte payload, a status and a retry count, behind the
 * ChatMessageAction setters. The two factories build a Message with the builder, wrap it in a
 * MessageState and hand it to the four-argument constructor. The copy constructor and getMessage
 * each copy the payload into a new array, so the two objects never share bytes.
 */
package unnamed;

import sasl.Jid;

public class FileMessage extends ChatMessageModel2 implements ChatMessageAction {
    /**
     * Copies the source's entry into a new MessageState and its payload element by element, so
     * later edits to either object do not reach the other.
     */
    public FileMessage(ChatMessageModel2 m) {
        this.entry = new MessageState(m.entry);
        this.data = new byte[m.data.length];
        this.status = m.status;
        this.retries = m.retries;
        System.arraycopy(m.data, 0, this.data, 0, m.data.length);
    }

    public FileMessage(MessageState e, byte[] data, int status, int retries) {
        super(e);
        this.data = data;
        this.status = status;
        this.retries = retries;
    }

    /**
     * Builds an offline group-chat message with the given id, sender and body.
     */
    public static FileMessage create(String packetId, Jid jid, String text, byte[] image, int width, int height) {
        Message msg = new Message.MessageBuilder().setId(packetId).setFrom(jid).setBody(text).setOffline(true).setType(Message.MessageType.GROUPCHAT).build();
        return new FileMessage(new MessageState(msg), image, width, height);
    }

    /**
     * Differs from create in that the message is a one-to-one chat type, is marked encrypted and
     * carries the given timestamp as its delay.
     */
    public static FileMessage createTimed(String packetId, Jid jid, String text, byte[] image, int width, int height, long timestamp) {
        Message msg = new Message.MessageBuilder().setId(packetId).setFrom(jid).setBody(text).setDelay(timestamp).setOffline(true).setEncrypted(true).setType(Message.MessageType.CHAT).build();
        return new FileMessage(new MessageState(msg), image, width, height);
    }

    @Override
    public void setStatus(short state) {
        ((MessageState) this.entry).setStatus(state);
    }

    @Override
    public void setMessageId(String id) {
        ((MessageState) this.entry).setMessagePacketId(id);
    }

    @Override
    public void setEncrypted(boolean b) {
        ((MessageState) this.entry).setEncrypted(b);
    }

    @Override
    public ChatItemModel getMessage() {
        // Returns a plain ChatMessageModel2 rather than this object, with the entry rewrapped as a
        // Message and its own copy of the payload.
        ChatMessageModel2 m = new ChatMessageModel2();
        m.entry = new Message(this.entry);
        m.data = new byte[this.data.length];
        m.status = this.status;
        m.retries = this.retries;
        System.arraycopy(this.data, 0, m.data, 0, this.data.length);
        return m;
    }

    public void setBytes(byte[] bytes) {
        // A null payload is stored as an empty array, so the copy code that reads data.length
        // still works on it.
        if (bytes == null) {
            bytes = new byte[0];
        }
        this.data = bytes;
    }

    @Override
    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public void setRetries(int retries) {
        this.retries = retries;
    }
}
