/*
 * Keeps one AccountSession per account in a static map and hands out the per-account managers each
 * session holds. Most map access locks on that map. loadAccounts seeds the map from a store's
 * conversations and pending conversations, then subscribes the shared instance to the store, so
 * later add, rename and remove events keep the map in step. Registered AccountListeners have each
 * event relayed to them. setPolling tracks whether polling is on through lastPoll.
 */
package unnamed;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class ConnectionManager implements AccountListener
{
  /**
   * Also serves as the lock for setPolling and for the account lookups.
   */
  private static final Map<Account2, AccountSession> accounts;
  private static final Vector<AccountListener> listeners;
  static final String suffix;
  private static ConnectionManager instance;
  private static long lastPoll;

  static
  {
    accounts = new HashMap();
    listeners = new Vector();
    suffix = MutableAccount.defaultServer;
    instance = new ConnectionManager();
    // Starts one day (86400000 ms) in the past rather than at the Long.MAX_VALUE sentinel, so a
    // first setPolling(false) still starts a ShutdownThread and a first setPolling(true) leaves
    // the value unchanged.
    lastPoll = System.currentTimeMillis() - 86400000L;
  }

  public static void loadAccounts(ConversationStore accountStore)
  {
    Iterator iterator = accountStore.getConversations().iterator();
    while (iterator.hasNext())
    {
      Account2 localAccount = (Account2)iterator.next();
      // Stored conversations go through accountAdded, so listeners registered before this call are
      // told about them.
      instance.accountAdded(localAccount);
    }
    Iterator pendingIterator = accountStore.getPendingConversations().iterator();
    while (pendingIterator.hasNext())
    {
      Account2 localAccount = (Account2)pendingIterator.next();
      // Pending conversations only get a session; listeners are not told about them.
      instance.addAccount(localAccount);
    }
    // Subscribed after seeding; from here on the store's add, rename and remove events update the
    // map.
    accountStore.registerListener(instance);
  }

  static void initialize()
  {
  }

  // runs on ShutdownThread when setPolling(false) ends a polling period; no background poller exists in this tree
  static void shutdown()
  {
  }

  public static void setPolling(boolean paramBoolean)
  {
    synchronized (accounts)
    {
      // Long.MAX_VALUE marks polling as stopped
      if (!paramBoolean)
      {
        // Only the change from on to off starts a ShutdownThread; repeated false calls do nothing.
        if (lastPoll != 9223372036854775807L)
        {
          lastPoll = 9223372036854775807L;
          new ShutdownThread().start();
        }
      }
      else if (lastPoll == 9223372036854775807L)
        lastPoll = System.currentTimeMillis();
    }
  }

  public static ContactsManager getSettings(Account2 paramAccount)
  {
    return getState(paramAccount).infoQueryManager;
  }

  public static ChatManager getProfile(Account2 paramAccount)
  {
    return getState(paramAccount).avatarLoader;
  }

  public static CallManager getPreferences(Account2 paramAccount)
  {
    return getState(paramAccount).repository;
  }

  public static MucRoomManager getSession(Account2 paramAccount)
  {
    return getState(paramAccount).discoManager;
  }

  public static AccountStatusTracker getCredentials(Account2 paramAccount)
  {
    return getState(paramAccount).presenceManager;
  }

  public static ChatHistoryStore getStatus(Account2 paramAccount)
  {
    // Reaches the history store through the session's avatarLoader rather than through a field of
    // the session itself.
    return getState(paramAccount).avatarLoader.getRepository();
  }

  public static CallManager getRecord(Account2 paramAccount)
  {
    return getState(paramAccount).chatSessionController;
  }

  public static PhonebookRegistrationManager getHandler(Account2 paramAccount)
  {
    return getState(paramAccount).refreshTask;
  }

  public static JingleFileTransferManager getOptions(Account2 paramAccount)
  {
    return getState(paramAccount).vCardManager;
  }

  /**
   * Shared lookup for the getters above: a null account and an account with no session each raise
   * IllegalArgumentException.
   */
  private static AccountSession getState(Account2 paramAccount)
  {
    if (paramAccount == null)
      throw new IllegalArgumentException("account is required");
    synchronized (accounts)
    {
      AccountSession localAccountSession = (AccountSession)accounts.get(paramAccount);
      if (localAccountSession == null)
        throw new IllegalArgumentException("unknown account " + paramAccount);
      return localAccountSession;
    }
  }

  public static Vector<ChangeListener> getAccountList(Account2 paramAccount)
  {
    synchronized (accounts)
    {
      // Returns a new one-element vector holding only the account's infoQueryManager.
      Vector localVector = new Vector();
      AccountSession localAccountSession = (AccountSession)accounts.get(paramAccount);
      localVector.addElement(localAccountSession.infoQueryManager);
      return localVector;
    }
  }

  public static void addListener(AccountListener paramAccountListener)
  {
    // Replays every account already in the map to the new listener before adding it, so it starts
    // out knowing the full set.
    Iterator localIterator = accounts.keySet().iterator();
    while (localIterator.hasNext())
    {
      Account2 localAccount = (Account2)localIterator.next();
      paramAccountListener.accountAdded(localAccount);
    }
    listeners.addElement(paramAccountListener);
  }

  public static void removeListener(AccountListener paramAccountListener)
  {
    listeners.removeElement(paramAccountListener);
  }

  private static AccountListener[] copyListeners()
  {
    // Snapshot taken under the vector's lock, so a callback that adds or removes listeners does
    // not disturb the loop delivering the event.
    synchronized (listeners)
    {
      AccountListener[] arrayOfAccountListener = new AccountListener[listeners.size()];
      listeners.copyInto(arrayOfAccountListener);
      return arrayOfAccountListener;
    }
  }

  public void accountAdded(Account2 paramAccount)
  {
    // The session is created before listeners are called, so they can already look up the
    // account's managers.
    addAccount(paramAccount);
    AccountListener[] arrayOfAccountListener = copyListeners();
    for (int i = 0; i < arrayOfAccountListener.length; i++)
      arrayOfAccountListener[i].accountAdded(paramAccount);
  }

  private void addAccount(Account2 paramAccount)
  {
    synchronized (accounts)
    {
      // A repeated add for an account that already has a session keeps the existing session and
      // logs nothing.
      if (accounts.get(paramAccount) == null)
      {
        Log2.log(getClass().getName() + ".handleAdded - " + paramAccount.getAccountKey());
        AccountSession localAccountSession = new AccountSession(this, paramAccount);
        accounts.put(paramAccount, localAccountSession);
      }
      return;
    }
  }

  public void accountRenamed(Account2 paramAccount1, Account2 paramAccount2)
  {
    // The session is moved to the new key only for accounts that are not auto-connect; listeners
    // hear of the rename in both cases.
    if (!paramAccount1.isAutoConnect())
    {
      synchronized (accounts)
      {
        AccountSession localAccountSession = (AccountSession)accounts.get(paramAccount1);
        accounts.remove(paramAccount1);
        accounts.put(paramAccount2, localAccountSession);
      }
      getState(paramAccount1).switchAccount(paramAccount2);
    }
    AccountListener[] arrayOfAccountListener = copyListeners();
    for (int i = 0; i < arrayOfAccountListener.length; i++)
      arrayOfAccountListener[i].accountRenamed(paramAccount1, paramAccount2);
  }

  public void accountRemoved(Account2 paramAccount)
  {
    if (paramAccount == null)
      throw new IllegalArgumentException("account is required");
    // Listeners hear of the removal while the session is still in the map, so their lookups still
    // succeed; the session is then taken out under the lock and destroyed after the lock is
    // released.
    AccountListener[] arrayOfAccountListener = copyListeners();
    for (int i = 0; i < arrayOfAccountListener.length; i++)
      arrayOfAccountListener[i].accountRemoved(paramAccount);
    AccountSession localAccountSession;
    synchronized (accounts)
    {
      localAccountSession = (AccountSession)accounts.remove(paramAccount);
    }
    if (localAccountSession != null)
      localAccountSession.destroy();
  }
}
