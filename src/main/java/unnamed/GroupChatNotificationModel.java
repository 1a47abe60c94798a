/*
 * Chat list item for a group chat notification, backed by a Message whose body, flags, timestamp
 * and notified flag supply most answers. Group name, unread count and text are plain fields filled
 * by the subclass. createView hands out a mutable copy.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GroupChatNotificationModel implements ChatItemModel {
    protected String groupName;
    protected int unreadCount;
    protected String text;
    protected Message entry;

    /**
     * Leaves entry null, so the methods that read entry need it set first, as
     * MutableGroupChatNotification.getMessage does.
     */
    public GroupChatNotificationModel(){

    }

    public GroupChatNotificationModel(Message entry){
        if(entry == null){
            throw new NullPointerException("GroupChatNotificationModel::ctor - entry");
        }
        this.entry = entry;
    }

    @Override
    public int getType() {
        // Type code 6 identifies this kind of item.
        return 6;
    }

    @Override
    public Object getSource() {
        return entry.getBodyText();
    }

    @Override
    public boolean isFileTransfer() {
        return false;
    }

    @Override
    public String getDisplayText() {
        return null;
    }

    @Override
    public void readFrom(DataInputStream input) throws IOException {

    }

    @Override
    public void writeTo(DataOutputStream output) throws IOException {

    }

    @Override
    public Message getEntry() {
        return entry;
    }

    @Override
    public boolean isValid() {
        // An item counts as valid only once its entry is marked notified.
        return entry.isNotified();
    }

    @Override
    public ChatMessageAction createView() {
        return new MutableGroupChatNotification(this);
    }

    @Override
    public short getFlags() {
        return entry.getFlags();
    }

    @Override
    public long getSize() {
        // Reports the entry's timestamp.
        return entry.getTimestamp();
    }

    public String getGroupName() {
        return groupName;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public String getText() {
        return text;
    }
}
