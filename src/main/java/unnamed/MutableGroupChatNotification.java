/*
 * Editable group chat notification. Its setters write through to the entry as a MessageState, and
 * getMessage returns a separate read-only snapshot. createNotification builds a new entry from a
 * packet id and a group chat id.
 */
package unnamed;

import sasl.Jid;

public class MutableGroupChatNotification extends GroupChatNotificationModel implements ChatMessageAction {


    public MutableGroupChatNotification(Message entry, String groupName,int unreadCount, String text){
        super(entry);
        this.groupName = groupName;
        this.unreadCount = unreadCount;
        this.text = text;
    }

    public  static  MutableGroupChatNotification createNotification(String packetId, Jid groupChatId, String name, int unreadCount, String body){
        String text = LocalizedStrings.getString("notification");
        // The entry's body is the localized "notification" string, while the body argument becomes
        // the item's text.
        Message entry = new Message.MessageBuilder().setId(packetId).setTo(groupChatId).setBody(text).setFlags((short)0x10).setOffline(false).setEncrypted(false).build();
        MessageState state = new MessageState(entry);
        // Wrapped in MessageState so that the status, encryption and id setters can cast entry.
        return new MutableGroupChatNotification(state,name,unreadCount,body);
    }

    /**
     * The public constructors store entry as given; the setters below work only when it is a
     * MessageState.
     */
    public MutableGroupChatNotification(Message entry,int unreadCount){
        super(entry);
        this.unreadCount = unreadCount;
    }

    /**
     * Copies the view's fields and wraps its entry in a new MessageState so the setters can cast
     * it.
     */
    public MutableGroupChatNotification(GroupChatNotificationModel view){
        this.entry = new MessageState(view.getEntry());
        this.groupName = view.groupName;
        this.unreadCount = view.unreadCount;
        this.text = view.text;
    }

    @Override
    public ChatItemModel getMessage() {
        GroupChatNotificationModel view = new GroupChatNotificationModel();
        // The snapshot's entry is a new Message built from this one, and the other fields are
        // copied over.
        view.entry = new Message(this.entry);
        view.groupName = groupName;
        view.unreadCount = unreadCount;
        view.text =text;
        return view;
    }

    @Override
    public void setStatus(short status) {
        ((MessageState)entry).setStatus(status);
    }

    @Override
    public void setEncrypted(boolean encrypted) {
        ((MessageState)entry).setEncrypted(encrypted);
    }

    @Override
    public void setMessageId(String messageId) {
        ((MessageState)entry).setMessagePacketId(messageId);
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public void setText(String text) {
        this.text = text;
    }
}
