package unnamed;

import unnamed.Addressing.Jid;
import unnamed.GroupChats.GroupChat;
import java.util.List;

public interface ChatRepository {

    GroupChat findByKey(Jid toBare);

    List<GroupChat> getAll();

    void deleteByKey(Jid contactJid);

    void save(GroupChat groupChat);
}
