/*
 * Contract for borrowing, releasing, saving and enumerating per-contact chat histories, as
 * ChatHistoryRepository implements it.
 */
package unnamed;

import sasl.Jid;
import java.util.Enumeration;

public abstract interface ChatHistoryStore
{
    public abstract ChatHistory borrow(Jid jid, boolean createIfNotExist, boolean readOnly);

    public abstract void release(ChatHistory history);

    public abstract void store(ChatHistory history);

    public abstract Enumeration elements();
}
