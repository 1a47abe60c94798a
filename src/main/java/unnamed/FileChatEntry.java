/*
 * Mutable view of a ChatEntry: the message is held as a MessageState copy so status, packet id and
 * encryption can be set. getMessage converts back to a plain ChatEntry, and the factories build
 * offline, encrypted file messages.
 */
package unnamed;

import sasl.Jid;

public class FileChatEntry extends ChatEntry implements ChatMessageAction {
    public FileChatEntry(Message entry, PlaceInfo source)
    {
        this.entry = new MessageState(entry);
        this.data = source;
    }

    public FileChatEntry(ChatEntry model)
    {
        this.entry = new MessageState(model.entry);
        this.data = model.data;
    }

    /**
     * Returns a new ChatEntry over a plain Message copy; the PlaceInfo is shared, not copied.
     */
    @Override
    public ChatItemModel getMessage()
    {
        ChatEntry msg = new ChatEntry();
        msg.entry = new Message(entry);
        msg.data = data;
        return msg;
    }

    @Override
    public void setStatus(short messageStatus) {
        ((MessageState)entry).setStatus(messageStatus);

    }

    @Override
    public void setMessageId(String packetId) {
        ((MessageState)entry).setMessagePacketId(packetId);
    }

    @Override
    public void setEncrypted(boolean encrypted){
        ((MessageState)entry).setEncrypted(encrypted);
    }

    /**
     * Variant with a delay; no message type is set.
     */
    public static FileChatEntry createFileEntry(String packetId, Jid from, String resource, PlaceInfo source, long timeout)
    {
        Message.MessageBuilder   messageBuilder = new Message.MessageBuilder();
        Message m = messageBuilder.setId(packetId).setFrom(from).setBody(resource).setOffline(true).setDelay(timeout).setEncrypted(true).build();
        return new FileChatEntry(m, source);
    }

    /**
     * Variant marked GROUPCHAT, with no delay.
     */
    public static FileChatEntry createFileEntry(String packetId, Jid from, String resource, PlaceInfo source)
    {
        Message.MessageBuilder   messageBuilder = new Message.MessageBuilder();
        Message m = messageBuilder.setId(packetId).setFrom(from).setBody(resource).setOffline(true).setType(Message.MessageType.GROUPCHAT).setEncrypted(true).build();
        return new FileChatEntry(m, source);
    }

}
