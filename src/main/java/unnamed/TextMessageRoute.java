/*
 * Text chat item whose message is an observable MessageState, so status, id and encryption updates
 * notify observers. Each static factory builds one message shape from a packet id and a sender.
 * The shapes are a chat message with plain and HTML body and a delay time, a group chat body, a
 * tagged or tag-valued message, a chat-state notice, and a group chat subject. getMessage returns
 * copy(), a plain ChatMessageModel holding a new Message built from this one.
 */
package unnamed;

import sasl.Jid;
import unnamed.Message.ChatState;
import unnamed.Message.MessageBuilder;
import unnamed.Message.MessageType;

public class TextMessageRoute extends ChatMessageModel implements ChatMessageAction {
    @Override
    public ChatItemModel getMessage() {
        return copy();
    }

    /**
     * Copy constructor: only the message is taken over, wrapped in a new MessageState.
     */
    public TextMessageRoute(ChatMessageModel entry) {
        this.entry = new MessageState(entry.entry);
    }

    public static TextMessageRoute createTextWithLabel(String packetId, Jid from, String body, String bodyHtml, long currentDate) {
        // Encrypted chat message, marked offline, with its delay set to currentDate.
        Message entry = new MessageBuilder()
                .setId(packetId)
                .setFrom(from)
                .setType(MessageType.CHAT)
                .setBody(body)
                .setHtmlBody(bodyHtml)
                .setDelay(currentDate)
                .setOffline(true)
                .setEncrypted(true)
                .build();

        return new TextMessageRoute(new MessageState(entry));
    }

    public static TextMessageRoute createTextRoute(String packetId, Jid from, String lastRoute) {
        // Group chat body with no encryption and no delay.
        Message entry = new MessageBuilder()
                .setId(packetId)
                .setFrom(from)
                .setType(MessageType.GROUPCHAT)
                .setBody(lastRoute)
                .setOffline(true)
                .setEncrypted(false)
                .build();

        return new TextMessageRoute(new MessageState(entry));
    }

    public static TextMessageRoute createTextMessage(String packetId, Jid from, String group) {
        // No type or body is set; it carries the tag, timestamp 0 and flags 32, the same flags
        // FileTransferRoute gives unencrypted messages.
        Message entry = new MessageBuilder()
                .setId(packetId)
                .setFrom(from)
                .setTag(group)
                .setOffline(true)
                .setTimestamp(0L)
                .setEncrypted(false)
                .setFlags((short) 32)
                .build();

        return new TextMessageRoute(new MessageState(entry));
    }

    /**
     * Like createTextMessage, but it sets a tag value and an expiry of channel instead of a tag.
     */
    public static TextMessageRoute createTimedText(String packetId, Jid from, String channelId, long channel) {
        Message entry = new MessageBuilder()
                .setId(packetId)
                .setFrom(from)
                .setTagValue(channelId)
                .setExpiry(channel)
                .setOffline(true)
                .setTimestamp(0L)
                .setEncrypted(false)
                .setFlags((short) 32)
                .build();

        return new TextMessageRoute(new MessageState(entry));
    }

    public static TextMessageRoute createFromType(String packetId, Jid from, ChatState chatState) {
        // Message that carries only a chat state, with no body.
        Message entry = new MessageBuilder()
                .setId(packetId)
                .setFrom(from)
                .setChatState(chatState)
                .setOffline(true)
                .setEncrypted(false)
                .build();

        return new TextMessageRoute(new MessageState(entry));
    }

    public static TextMessageRoute createCustomText(String packetId, Jid from, String body) {
        // The body goes into the subject, and offline and encrypted stay at the builder's
        // defaults.
        Message entry = new MessageBuilder()
                .setId(packetId)
                .setFrom(from)
                .setSubject(body)
                .setType(MessageType.GROUPCHAT)
                .build();

        return new TextMessageRoute(new MessageState(entry));
    }

    /**
     * Stores the given MessageState itself, so changes made through this route are seen by anyone
     * else holding it.
     */
    public TextMessageRoute(MessageState entry) {
        this.entry = entry;
    }

    /**
     * Returns a ChatMessageModel rather than a TextMessageRoute, so the copy has no
     * ChatMessageAction setters.
     */
    public ChatMessageModel copy() {
        ChatMessageModel message = new ChatMessageModel();
        message.entry = new Message(entry);

        return message;
    }

    /**
     * The setters cast entry to MessageState, and both constructors here store one.
     */
    @Override
    public void setStatus(short status) {
        ((MessageState) entry).setStatus(status);
    }

    @Override
    public void setMessageId(String messageId) {
        ((MessageState) entry).setMessagePacketId(messageId);
    }

    @Override
    public void setEncrypted(boolean encrypt) {
        ((MessageState) entry).setEncrypted(encrypt);
    }
}
