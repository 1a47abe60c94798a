/*
 * Holds the in-memory messages of one conversation, indexed by message id, and falls back to a
 * MessageStore2 resolved from ServiceContainer for counts, lookups and older messages. New items
 * arrive through addItems, which also queues them in pendingItems, numbers them with nextIndex and
 * raises lastActivity. replaceItem swaps an item in place, and reload rebuilds the list from the
 * store. Listeners added with addListener hear about insertions, additions and replacements
 * through RosterListener callbacks. The lock from getLock guards the list in clearMessages,
 * replaceItem and the store reads, while counterLock guards only the active count that
 * ChatHistoryRepository uses to decide when to drop a history.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class ChatHistory
{
    /**
     * Outstanding borrow count; changed only by incrementActive and decrementActive under
     * counterLock.
     */
    private int activeUsers;
    private String key;
    private ContactCrypto historyId;
    private boolean readOnly;
    private long lastActivity;
    /**
     * Starts at Long.MIN_VALUE and is reset to it by clearMessages.
     */
    private long lastTimestamp;
    private final Object counterLock;
    /**
     * ChatHistoryRepository also takes this monitor while saving, so a save does not interleave
     * with clearMessages or replaceItem.
     */
    private final Object lock;
    private int maxSize;
    private int selectedIndex;
    private List<RosterListener> listeners;
    private String statusText;
    /**
     * Items added or replaced since the last clearPending; nextIndex numbers new items from the
     * last one here.
     */
    private final LinkedList<ChatItemModel> pendingItems;
    private List<ChatItemModel> messages;
    /**
     * Maps a message id to its position in messages, so both must change together; reload rebuilds
     * it and clearMessages empties it.
     */
    private HashMap<String, Integer> indexByKey;
    private final int capacity;
    MessageStore2 store;
    /**
     * Item count reported by size and passed to getRecentMessages; set from messages.size() in
     * addListener, grown by loadMore and addItems.
     */
    private int count;

    /**
     * size is kept as capacity; the no-argument constructor passes -1.
     */
    public ChatHistory(int size)
    {
        this.counterLock = new Object();
        this.lastTimestamp = Long.MIN_VALUE;
        this.lock = new Object();
        this.maxSize = 0;
        this.selectedIndex = -1;
        this.listeners = new ArrayList();
        this.statusText = "";
        pendingItems = new LinkedList();
        this.messages = new ArrayList();
        indexByKey = new HashMap();
        this.capacity = size;

        // If resolution throws either exception, store stays null and construction still
        // completes.
        try
        {
            store = (MessageStore2)ServiceContainer.resolve(MessageStore2.class);
        }
        catch (IllegalAccessException ex)
        {

        }
        catch (InstantiationException ex)
        {

        }

        count = 0;    
    }

    public ChatHistory()
    {
        this(-1);
    }

    public void addListener(RosterListener listener)
    {
        listeners.add(listener);
        // Every registered listener, not only the new one, receives the whole current list through
        // onRosterAdded with a null callback.
        notifyInserted(messages, null);
        count = messages.size();
    }

    /**
     * Replaces messages with the store's recent messages and rebuilds the index from list order,
     * e.g. ids a, b, c map to 0, 1, 2; no listener is notified.
     */
    public void reload()
    {
        messages = store.getRecentMessages(this, count);
        indexByKey.clear();

        int key = 0;
        for (ChatItemModel model : messages)
        {
            indexByKey.put(model.getEntry().getId(), key);
            ++key;
        }
    }

    /**
     * Fetches messages from the store at the current count, adds how many came back to count and
     * forwards them to listeners with the given callback; messages and indexByKey stay unchanged.
     */
    public void loadMore(IntListener listener)
    {
        List<ChatItemModel> ls = store.getRecentMessages(this, count);
        count += ls.size();
        notifyInserted(ls, listener);
    }

    public void removeListener(RosterListener listener)
    {
        listeners.remove(listener);
    }

    public int getSelectedIndex()
    {
        return selectedIndex;
    }

    public void setSelectedIndex(int index)
    {
        if (index != selectedIndex)
        {
            selectedIndex = index;
        }
    }

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        // A null key throws NullPointerException here.
        if (!key.equals(this.key))
        {
            this.key = key;
        }
    }

    public ContactCrypto getId()
    {
        return historyId;
    }

    public void setId(ContactCrypto id)
    {
        historyId = id;
    }

    public long getLastTimestamp()
    {
        return lastTimestamp;
    }

    public void setLastTimestamp(long stamp)
    {
        lastTimestamp = stamp;
    }

    public LinkedList<ChatItemModel> getPendingItems()
    {
        return pendingItems;
    }

    /**
     * Returns the count after the increment; ChatHistoryRepository drops the history when
     * decrementActive returns 0.
     */
    public int incrementActive()
    {
        synchronized (counterLock)
        {
            return ++activeUsers;
        }
    }

    public int decrementActive()
    {
        synchronized (this.counterLock)
        {
            return --this.activeUsers;
        }
    }

    public Object getLock()
    {
        return lock;
    }

    /**
     * count, pendingItems and lastActivity are kept.
     */
    public void clearMessages()
    {
        synchronized (lock)
        {
            lastTimestamp = Long.MIN_VALUE;
            messages.clear();
            indexByKey.clear();
        }
    }

    public void addItems(ChatMessageAction... actions)
    {
        List<ChatItemModel> inserted = new ArrayList();

        for (ChatMessageAction action : actions)
        {
            MessageState entry = (MessageState) action.getEntry();
            // Checks the in-memory index first, then the store, so an item already persisted is
            // not added again.
            ChatItemModel item = findItem(action);
            if (item == null)
            {
                // Only unknown items get flags, a list slot, an index entry and a count increment.
                entry.setFlags(nextIndex());
                item = action.getMessage();
                pendingItems.add(item);
                messages.add(item);
                // The item was just appended, so its position is size - 1, e.g. 5 - 1 = 4 when the
                // list held 4 items.
                indexByKey.put(entry.getId(), messages.size() - 1);
                ++count;
                inserted.add(item);
            }
            
            // ChatMessageModel and FileTransferModel both return the message timestamp here, so
            // lastActivity follows the newest timestamp seen, whether or not the item was new.
            long stamp = item.getSize();

            if (stamp > lastActivity)
            {
                setLastActivity(stamp);
            }       
        }
        
        // Called even when nothing was inserted, delivering an empty list through onRosterRemoved.
        notifyChanged(inserted, null);
    }

    private void notifyChanged(List<ChatItemModel> inserted, IntListener listener)
    {
        for (RosterListener l : listeners)
        {
            l.onRosterRemoved(this, inserted, listener);
        }

    }

    private void notifyInserted(List<ChatItemModel> inserted, IntListener listener)
    {
        for (RosterListener l : listeners)
        {
            l.onRosterAdded(this, inserted, listener);
        }

    }

    private void notifyDeleted(List<ChatItemModel> deleted, IntListener listener)
    {
        for (RosterListener l : listeners)
        {
            l.onRosterUpdated(this, deleted, listener);
        }
    }

    /**
     * Continues from the last pending item's status, e.g. status 7 gives 8; with nothing pending
     * it starts at the store's message count.
     */
    private int nextIndex()
    {
        if (pendingItems.size() > 0)
        {
            return pendingItems.getLast().getEntry().getStatus() + 1;
        }
        else
        {
            return store.countMessages(this);
        }
    }

    public List<ChatItemModel> loadRecent()
    {
        return store.getRecentMessages(this, count);
    }

    /**
     * Returns null for an empty list.
     */
    public ChatItemModel getLast()
    {
        if (messages.size() > 0)
        {
            return messages.get(messages.size() - 1);
        }
        else
        {
            return null;
        }
    }

    public ChatItemModel findItem(ChatItemModel target)
    {
        return findByKey(target.getEntry().getId());
    }

    public ChatItemModel findByAlternateKey(ChatItemModel item)
    {
        return findByKey(item.getEntry().getTagValue());
    }

    /**
     * May return null when neither the index nor the store knows the key; contains depends on
     * that.
     */
    public ChatItemModel findByKey(String key)
    {
        Integer index = indexByKey.get(key);

        return index != null ? messages.get(index) : store.getMessage(this, key);
    }

    public void replaceItem(ChatMessageAction action)
    {
        synchronized (lock)
        {
            ChatItemModel item = action.getMessage();

            // An unknown id leaves messages unchanged, yet the item is still queued and announced.
            if (indexByKey.containsKey(action.getEntry().getId()))
            {
                int key = indexByKey.get(action.getEntry().getId());
                messages.set(key, item);
            }

            pendingItems.add(item);
            notifyDeleted(Collections.singletonList(item), null);
        }
    }

    /**
     * Returns count, which can differ from messages.size() after loadMore or clearMessages.
     */
    public int size()
    {
        synchronized (lock)
        {
            return count;
        }
    }

    public boolean contains(ChatItemModel item)
    {
        return findByKey(item.getEntry().id) != null;
    }

    public void setMaxSize(int size)
    {
        maxSize = size;
    }

    /**
     * Reads the store's pending messages, not the pendingItems field.
     */
    public List<ChatItemModel> snapshot()
    {
        synchronized (lock)
        {
            return store.getPendingMessages(this);
        }
    }

    /**
     * Loads every stored item only to count them.
     */
    public int countAll()
    {
        synchronized (lock)
        {
            return loadAllItems().size();
        }
    }

    public List<ChatItemModel> loadAllItems()
    {
        synchronized (lock)
        {
            return store.getMessages(this);
        }
    }

    public String getStatusText()
    {
        return statusText;
    }

    public void setStatusText(final String status)
    {
        // Null is stored as an empty string, so getStatusText never returns null.
        statusText = status == null ? "" : status;
    }

    public void clearPending()
    {
        pendingItems.clear();
    }

    public boolean isReadOnly()
    {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly)
    {
        this.readOnly = readOnly;
    }

    public long getLastActivity()
    {
        return lastActivity;
    }

    /**
     * Sets the value unconditionally; addItems calls it only when the new value is larger.
     */
    public void setLastActivity(long activity)
    {
        lastActivity = activity;
    }
}
