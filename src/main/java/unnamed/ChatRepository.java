/*
 * Stores group chats keyed by Jid, supporting lookup, listing, deletion and saving.
 */
package unnamed;

import sasl.Jid;
import app.groupchat.GroupChat;
import java.util.List;

public interface ChatRepository {

    GroupChat findByKey(Jid toBare);

    List<GroupChat> getAll();

    void deleteByKey(Jid contactJid);

    void save(GroupChat groupChat);
}
