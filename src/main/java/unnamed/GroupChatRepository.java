/*
 * Contract for group chat storage and membership on one account. It covers creating, saving,
 * renaming, joining, leaving, archiving and deleting chats, editing members and roles, and
 * notifying listeners of contact changes.
 */
package unnamed;

import app.groupchat.GroupChat;
import app.groupchat.GroupChatParticipant;
import java.util.HashSet;
import java.util.LinkedList;
import sasl.Jid;

public interface GroupChatRepository
{
    void createGroupChat(String name, String description, LinkedList<Contact2> contacts, String adminId);
    void saveGroupChat(GroupChat groupChat);

    void deleteGroupChat(Jid groupChatId);
    void leaveGroupChat(Jid groupChatId);
    void joinGroupChat(Jid groupChatId);
    void archiveGroupChat(Jid groupChatId);
    GroupChat getGroupChat(Jid groupChatId);
    Account2 getAccount();
    void renameGroupChat(GroupChat groupChat, String displayName);
    void setGroupChatMembers(GroupChat groupChat,HashSet<Contact2> contacts);
    GroupChatParticipant getParticipant(Jid fromJid, String from, Jid jid);
    void setMemberRole(Jid groupChatJid, Jid participantJid, int flags);
    /**
     * Listeners registered here receive Contact2 item events until they are removed.
     */
    void addListener(ItemListener<Contact2> listener);
    LinkedList<Contact2> getContacts(Jid groupChatJid);
    void removeListener(ItemListener<Contact2> listener);
}
