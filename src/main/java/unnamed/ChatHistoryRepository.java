/*
 * Lends out one shared ChatHistory per bare JID for an account, loading it from a RecordStore on
 * first borrow and saving it on each release or store call. Borrow and release act as a reference
 * count: each borrow raises the history's active count, and the release that brings it to 0
 * removes it from openHistories. That map's monitor serialises borrow, release, store and the
 * index walk in elements. The separate lock guards the weak observer list, which is pruned of
 * cleared references during each notification. The index file is opened lazily by elements.
 */
package unnamed;

import storage.IndexFile;
import storage.RecordStoreException;
import storage.RecordStoreUtil;
import app.services.RecordStoreProvider;
import otr.DataEncryptor;
import sasl.Jid;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class ChatHistoryRepository implements ChatHistoryStore
{

    /**
     * BTree over the index file; created by openIndex and walked by elements.
     */
    BTree migrator;
    private IndexFile recordStore;
    /**
     * Weak references, so being registered here does not keep a listener reachable.
     */
    private List<WeakReference<ChatHistoryListener>> observers = new ArrayList();
    private final Object lock;
    /**
     * Raw Hashtable from bare JID key to ChatHistory; entries are cast back on read.
     */
    private final Hashtable openHistories;
    /**
     * When true, elements logs the migration time and resets it.
     */
    boolean migrationPending;
    Account2 owner;
    IndexedChatStore index;
    RecordStore historyStore;

    /**
     * Builds the serializer from an encryptor keyed with the app's secret key and this account's
     * key, then resolves historyStore; if resolution throws, historyStore stays null.
     */
    public ChatHistoryRepository(Account2 owner)
    {
            lock = new Object();
            openHistories = new Hashtable();
            migrationPending = false;
            DataEncryptor encryptor = new DataEncryptor(AppConfig.getInstance().getSecretKey());
            this.owner = owner;
            index = new RmsChatHistorySerializer(RecordStoreProvider.get(), encryptor, owner.getAccountKey());
            this.owner = owner;

        try
        {
            historyStore = (RecordStore)ServiceContainer.resolve(RecordStore.class);
        }
        catch (IllegalAccessException ex)
        {

        }
        catch (InstantiationException ex)
        {

        }
       
    }

    /**
     * Does work only while recordStore is null. Creates and opens the per-account index store,
     * lets index.saveRecord report through a PersistingListener, and closes the store in finally
     * even when saveRecord throws; record store and I/O errors are logged, not rethrown.
     */
    private void openIndex()
        {
            if(recordStore == null)
            {
                try
                {
                    RecordStoreUtil.ensureExists(RecordStoreProvider.get(), "ChatHistory"+ owner.getAccountKey() + "idx");
                    recordStore = new IndexFile(RecordStoreProvider.get(), "ChatHistory"+ owner.getAccountKey() + "idx");
                    migrator = new BTree(recordStore);

                    try
                        {
                           recordStore.open();
                           index.saveRecord(new PersistingListener(this));
                        }
                    finally
                        {
                           recordStore.close();
                        }
                        }
                        catch(RecordStoreException exception)
                            {
                                Log2.error("RMSContactStore::initializeIndex", exception);
                            }
                        catch(IOException exception)
                            {
                                Log2.error("RMSContactStore::initializeIndex", exception);
                            }
                    }
        }
    @Override
    public ChatHistory borrow(Jid jid, boolean createIfNotExist, boolean readOnly)
        {
            // A null jid throws before any lookup.
            if(jid == null)
            {
                throw new NullPointerException("ChatHistoryRepository:borrowChatHistory");
            }

            Log2.log("History " + jid.getDisplayName() );

            boolean newlyAdded = false;

            synchronized(openHistories)
            {
                // Keying by bare JID makes every resource of a contact share one history.
                String key = jid.toBareJid();

                ChatHistory history = (ChatHistory)openHistories.get(key);

                if(history == null)
                {
                   long time = System.currentTimeMillis();
                   // Only a history not yet open is read from historyStore; an open one is reused
                   // with its readOnly flag unchanged.
                   history = historyStore.load(key);

                   if(history == null)
                   {
                       if(!createIfNotExist)
                       {
                           // Returns before incrementing, so the caller has nothing to release.
                           return null;
                       }
                       history = new ChatHistory();
                       history.setKey(jid.toBareJid());
                       history.setId(new ContactCrypto());
                       history.setReadOnly(readOnly);
                       historyStore.save(history);

                       newlyAdded = true;
                   }
                   else if(history.isReadOnly() != readOnly)
                   {
                        // A stored history whose flag differs is updated and saved before use.
                        history.setReadOnly(readOnly);
                        historyStore.save(history);
                   }
                   Log2.log("ChatHistoryRepository", "Loaded in " + (System.currentTimeMillis() - time));
                   // Fills messages from the store before any borrower sees the history.
                   history.reload();
                   openHistories.put(history.getKey(), history);
                }

                // Every successful borrow counts, including the one that created the history, so
                // one borrow followed by one release closes it.
                history.incrementActive();

                if(newlyAdded)
                {
                    // Only new histories announce their key, and the observers run while
                    // openHistories is held.
                    notifyKeyChanged(history.getKey());
                }

                return history;
            }
        }

    @Override
    public void release(ChatHistory history)
        {
            if(history == null)
            {
                throw new NullPointerException("ChatHistoryRepository::returnChatHistory");
            }

            synchronized(openHistories)
            {
                // Releasing a history that is not open throws IllegalArgumentException.
                if(!openHistories.containsKey(history.getKey()))
                {
                    throw new IllegalArgumentException("ChatHistoryRepository::returnChatHistory - history for " + history.getKey() + " not stored");
                }

                // Saves on every release, even while other borrowers still hold the history.
                saveHistory(history);

                // After two borrows, the first release leaves 1 and keeps the entry; the second
                // reaches 0 and removes it.
                if(history.decrementActive() == 0)
                {
                    openHistories.remove(history.getKey());
                }
            }
        }

    /**
     * Saves without changing the active count or checking that the history is open.
     */
    @Override
    public void store (ChatHistory history)
        {
            synchronized(openHistories)
            {
                saveHistory(history);
            }
        }

    /**
     * Takes the history's own lock inside the openHistories monitor; ChatHistory uses the same
     * lock in clearMessages and replaceItem.
     */
    private void saveHistory(ChatHistory history)
        {
          synchronized (history.getLock())
          {
              historyStore.save(history);
          }
        }

    private void notifyKeyChanged(String key)
        {
            synchronized(lock)
            {
                // The offset advances only after a live observer is called; removing a cleared
                // entry shifts the next one into the same slot, e.g. [A, cleared, B] calls A,
                // drops the cleared slot, then calls B at offset 1.
                for(int offset = 0; offset < this.observers.size(); )
                {
                    ChatHistoryListener observer = this.observers.get(offset).get();

                    if(observer == null)
                    {
                        this.observers.remove(offset);
                    }
                    else
                    {
                        observer.onKeyChanged(key);
                        offset++;
                    }
                }
            }
        }

    /**
     * Same pruning walk as notifyKeyChanged, calling onOwnerRefresh.
     */
    private void notifyOwnerRefresh(Account2 owner)
        {
            synchronized(lock)
            {
                for(int offset = 0; offset <  observers.size(); )
                {
                    ChatHistoryListener observer = observers.get(offset).get();

                    if(observer == null)
                    {
                        observers.remove(offset);
                    }
                    else
                    {
                        observer.onOwnerRefresh(owner);
                        offset++;
                    }
                }
            }
        }

    /**
     * Same pruning walk, calling onOwnerChanged; package-private, unlike the other two.
     */
    void notifyOwnerChanged(Account2 owner)
        {
            synchronized(lock)
            {
                for(int offset = 0; offset < observers.size();)
                {
                    ChatHistoryListener observer = observers.get(offset).get();

                    if(observer == null)
                    {
                        observers.remove(offset);
                    }
                    else
                    {
                        observer.onOwnerChanged(owner);
                        offset++;
                    }
                }
            }
        }

    /**
     * Under openHistories: opens the index if needed, walks it with a PendingSaveListener, logs
     * and clears any pending migration and notifies observers of a refresh; the key listing from
     * historyStore happens after the monitor is released.
     */
    @Override
    public Enumeration elements()
        {
            synchronized(openHistories)
            {
                long start = System.currentTimeMillis();
                openIndex();
                migrator.traverse(new PendingSaveListener(this));

                if(migrationPending)
                {
                    Log2.log("ChatHistoryRepository", "Finish migrating database for : " + (System.currentTimeMillis() - start));
                    migrationPending = false;
                }

                notifyOwnerRefresh(owner);
            }

            return historyStore.listKeys();
        }

}
