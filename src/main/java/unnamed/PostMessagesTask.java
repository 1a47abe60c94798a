package unnamed;

import java.util.List;
import sasl.Jid;

/**
 * Adds or updates a roster contact on the engine thread (ContactsManager.postMessages).
 */
public class PostMessagesTask implements Runnable {
    private final ContactsManager manager;
    private final Jid jid;
    private final String name;
    private final List<String> groupNames;

    public PostMessagesTask(ContactsManager manager, Jid jid, String name, List<String> groupNames) {
        this.manager = manager;
        this.jid = jid;
        this.name = name;
        this.groupNames = groupNames;
    }

    @Override
    public void run() {
        manager.postMessages(jid, name, groupNames);
    }
}
