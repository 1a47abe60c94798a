/*
 * A MessageData whose data is a MessageState, so status, packet id and encryption can be changed
 * before the message is sent. The factories build a Message, wrap it in a MessageState and attach
 * a subject, and getMessage turns the draft back into a plain MessageData.
 */
package unnamed;

import sasl.Jid;

/**
 * Draft message.
 */
public class DraftMessage extends MessageData implements ChatMessageAction {
    /**
     * The setters below cast data to MessageState, so each constructor must leave data holding a
     * MessageState.
     */
    public DraftMessage(MessageData other) {
        data = new MessageState(other.data);
        name = other.name;
    }

    public DraftMessage(String subject, MessageState state) {
        super(subject, state);
    }

    @Override
    public ChatItemModel getMessage() {
        // Returns a separate MessageData whose data is a new Message built from this state,
        // keeping the same name.
        MessageData message = new MessageData();
        message.data = new Message(data);
        message.name = name;
        return message;
    }

    @Override
    public void setStatus(short status) {
        ((MessageState) data).setStatus(status);
    }

    @Override
    public void setMessageId(String id) {
        ((MessageState) data).setMessagePacketId(id);
    }

    @Override
    public void setEncrypted(boolean encrypted) {
        ((MessageState) data).setEncrypted(encrypted);
    }

    /**
     * The from argument becomes the message id. This variant sets a delay time and marks the
     * message encrypted, and leaves the type unset.
     */
    public static DraftMessage createTimed(String from, Jid jid, String text, String subject, long time) {
        Message message = new Message.MessageBuilder()
                .setId(from)
                .setFrom(jid)
                .setBody(text)
                .setDelay(time)
                .setOffline(true)
                .setEncrypted(true)
                .build();
        return new DraftMessage(subject, new MessageState(message));
    }

    /**
     * Unlike createTimed, this sets the type to GROUPCHAT, marks the message unencrypted and sets
     * no delay.
     */
    public static DraftMessage create(String from, Jid jid, String text, String subject) {
        Message message = new Message.MessageBuilder()
                .setId(from)
                .setFrom(jid)
                .setBody(text)
                .setType(Message.MessageType.GROUPCHAT)
                .setOffline(true)
                .setEncrypted(false)
                .build();
        return new DraftMessage(subject, new MessageState(message));
    }

    public void setSubject(String subject) {
        name = subject;
    }

}
