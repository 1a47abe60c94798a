/*
 * Message item whose content is a mutable MessageState, so status, packet id and encryption can
 * change while it is pending; getMessage turns it back into a plain MessageItem. One factory
 * builds an encrypted message carrying a delay time; the other builds an unencrypted chat-type
 * message.
 */
package unnamed;

import sasl.Jid;

/**
 * message pending to be sent
 */
public class OutgoingMessage
        extends MessageItem
        implements ChatMessageAction {

    /**
     * Wraps the item's Message in a MessageState so the casting setters below work.
     */
    public OutgoingMessage(MessageItem item) {
        content = new MessageState(item.getEntry());
        text = item.getText();
    }


    public OutgoingMessage(String t, MessageState m) {
        super(t, m);
    }


    /**
     * The result's content is a new Message built from the current state, not the MessageState
     * itself.
     */
    @Override
    public ChatItemModel getMessage() {
        MessageItem result = new MessageItem();
        result.content = new Message(content);
        result.text = text;
        return result;

    }


    /**
     * Each constructor stores a MessageState in content, so this cast holds unless content is
     * replaced.
     */
    @Override
    public void setStatus(short status) {
        ((MessageState) content).setStatus(status);
    }


    @Override
    public void setMessageId(String id) {
        ((MessageState) content).setMessagePacketId(id);
    }


    @Override
    public void setEncrypted(boolean encrypted) {
        ((MessageState) content).setEncrypted(encrypted);
    }


    public static OutgoingMessage createMessage(String id, Jid to, String text, String display, long time) {
        Message m = new Message.MessageBuilder()
                .setId(id)
                .setFrom(to)
                .setBody(text)
                .setDelay(time)
                .setOffline(true)
                .setEncrypted(true)
                .build();
        return new OutgoingMessage(display, new MessageState(m));
    }


    public static OutgoingMessage createPendingMessage(String id, Jid to, String text, String display) {
        Message m = new Message.MessageBuilder()
                .setId(id)
                .setFrom(to)
                .setBody(text)
                .setType(Message.MessageType.CHAT)
                .setOffline(true)
                .setEncrypted(false)
                .build();
        return new OutgoingMessage(display, new MessageState(m));
    }

}
