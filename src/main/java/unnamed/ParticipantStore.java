/*
 * Contract for storing group chat participants: creating one from addresses, saving, removing,
 * clearing a chat, and querying all participants, online ones, or those matching a user or
 * affiliation filter.
 */
package unnamed;

import app.groupchat.Affiliation;
import app.groupchat.GroupChatParticipant;
import java.util.HashSet;
import sasl.Jid;

public interface ParticipantStore {
    GroupChatParticipant createParticipant(Jid fromJid, String from, Jid jid);
    HashSet<GroupChatParticipant> findParticipants(Jid fromJid, String username);
    HashSet<GroupChatParticipant> getFilteredParticipants(Jid groupChatJid, Affiliation filter);
    void clearParticipants(Jid groupChatJid);
    void removeParticipant(Jid jid, String from);
    void save(GroupChatParticipant participant);
    HashSet<GroupChatParticipant> getParticipants(Jid groupJid);
    HashSet<GroupChatParticipant> getOnlineParticipants(Jid groupChatId);
}
