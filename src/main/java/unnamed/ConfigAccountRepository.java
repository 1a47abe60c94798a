/*
 * Keeps an in-memory list of Account2 objects, hands out filtered snapshot copies of it, and
 * persists changes through AppConfig's singleton. Accounts whose isAutoConnect() is true are
 * treated as deleted: they are hidden from getConversations, findById and getConversationsByType,
 * appear in getPendingConversations and getGroupConversations, and are purged by reload. Edits go
 * through MutableAccount: openSession or findSession hands out a mutable clone, the caller changes
 * it, and saveSession writes a clone back into the list and saves the config. Both list-changing
 * methods do their work while holding the list's monitor and notify listeners only after releasing
 * it.
 */
package unnamed;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import util.StringUtils;
import logging.ByteCounter;

public class ConfigAccountRepository implements ConversationStore {
    /**
     * Owned by the caller that passed it in; every access in this class synchronizes on this list
     * object itself.
     */
    private final List<Account2> accounts;
    private final Object listenerLock;
    /**
     * Copy-on-write: registerListener builds a new list and swaps the reference, so the notify
     * loops iterate a list that is never modified afterwards. Weak references let listeners be
     * collected without being unregistered.
     */
    private List<WeakReference<AccountListener>> listeners;

    public ConfigAccountRepository(List<Account2> accounts) {
        this.accounts = accounts;
        listeners = new ArrayList<>();
        listenerLock = new Object();
    }

    @Override
    public List<Account2> getConversations() {
        // Returns a new list, so callers can iterate or change it without holding the lock;
        // accounts flagged isAutoConnect are left out.
        synchronized (accounts) {
            ArrayList<Account2> result = new ArrayList<>();
            for (Account2 account : accounts) {
                if (account.isAutoConnect()) {
                    continue;
                }
                result.add(account);
            }
            return result;
        }
    }

    /**
     * Returns null when no account has this key, and also when the matching account is flagged
     * isAutoConnect.
     */
    public Account2 findById(int accountId) {
        synchronized (accounts) {
            for (Account2 account : accounts) {
                if (account.isAutoConnect()) {
                    continue;
                }
                if (account.getAccountKey() != accountId) {
                    continue;
                }
                return account;
            }
        }
        return null;
    }

    @Override
    public List<Account2> getConversationsByType(int accountType) {
        // Only types 1 to 3 pass; for example 0 or 4 throws before the lock is taken.
        if (!AccountTypes.isValidType(accountType)) {
            throw new IllegalArgumentException("invalid accountType " + accountType);
        }
        synchronized (accounts) {
            ArrayList<Account2> result = new ArrayList<>();
            for (Account2 account : accounts) {
                if (account.isAutoConnect()) {
                    continue;
                }
                if (account.getAccountType() != accountType) {
                    continue;
                }
                result.add(account);
            }
            return result;
        }
    }

    @Override
    public List<Account2> getPendingConversations() {
        synchronized (accounts) {
            ArrayList<Account2> result = new ArrayList<>();
            for (Account2 account : accounts) {
                // The inverse of getConversations: keeps only accounts flagged isAutoConnect.
                if (!account.isAutoConnect()) {
                    continue;
                }
                result.add(account);
            }
            return result;
        }
    }

    @Override
    public List<Account2> getGroupConversations() {
        synchronized (accounts) {
            // Unfiltered snapshot, which includes the isAutoConnect accounts.
            return new ArrayList<>(accounts);
        }
    }

    @Override
    public void reload() {
        // Matches are collected first and removed with a single removeAll, because removing inside
        // the for-each loop would throw ConcurrentModificationException.
        List<Account2> removed = new ArrayList<>();
        synchronized (accounts) {
            for (Account2 account : accounts) {
                if (account.isAutoConnect()) {
                    removed.add(account);
                }
            }
            accounts.removeAll(removed);
            AppConfig.getInstance().markDirty();
            AppConfig.getInstance().save();
        }
        // Listeners are told only after the lock is released, so slow callbacks don't hold up
        // other threads waiting on the list.
        for (Account2 account : removed) {
            notifyRemoved(account);
        }
    }

    @Override
    public void saveSession(MutableAccount account) {
        if (account == null) {
            throw new IllegalArgumentException("account is required");
        }
        if (StringUtils.isEmpty(account.getUsername())) {
            throw new IllegalArgumentException("Cannot save an account without a username.");
        }
        // Nothing has changed since creation or the last save, so no write and no notification
        // happen.
        if (!account.isDirty()) {
            return;
        }
        // An account stored for the first time gets a ByteCounter named after it with all counters
        // at zero.
        if (account.getTrafficStats() == null) {
            account.setTrafficLogger(new ByteCounter(account.getAccountName(), 0L, 0L, 0L));
        }
        Account2 oldCopy = null;
        Account2 replacementCopy = null;
        synchronized (accounts) {
            int index = 0;
            int size = accounts.size();
            // Matching uses Account2.equals, not identity; the first equal entry is replaced in
            // place and keeps its position in the list.
            while (index < size) {
                Account2 existing = accounts.get(index);
                if (existing.equals(account)) {
                    oldCopy = existing;
                    // The list holds a clone rather than the caller's object.
                    replacementCopy = (Account2)account.clone();
                    accounts.set(index, (Account2)replacementCopy);
                    break;
                }
                ++index;
            }
            if (oldCopy == null) {
                // No equal entry was found, so the account is treated as new and given a fresh id;
                // setAccountId throws IllegalStateException if its key is already non-zero.
                account.setAccountId(this.generateAccountId());
                replacementCopy = (Account2)account.clone();
                accounts.add((Account2)replacementCopy);
            }
            AppConfig.getInstance().markDirty();
            AppConfig.getInstance().save();
        }
        // A replacement is reported as accountRenamed with the old and new copies, and an insert
        // as accountAdded.
        if (oldCopy != null) {
            this.notifyUpdated(oldCopy, replacementCopy);
        } else {
            this.notifyAdded(replacementCopy);
        }
        // Cleared last, so if an earlier step throws, the account stays dirty and a retry saves
        // again.
        account.clearDirty();
    }

    /**
     * Derives an id from the wall clock masked to 31 bits, so it is never negative; for example, a
     * time of 2^31 + 5 ms gives 5. Zero is skipped because setAccountId rejects it, and an id
     * already in use is retried until the clock moves on. It reads the list without locking itself
     * and is called from saveSession while the list lock is held.
     */
    private int generateAccountId() {
        while (true) {
            int id = (int)(System.currentTimeMillis() & Integer.MAX_VALUE);
            if (id == 0) continue;
            boolean exists = false;
            for (Account2 account : accounts) {
                if (account.getAccountKey() != id) continue;
                exists = true;
                break;
            }
            if (!exists) return id;
        }
    }

    @Override
    public MutableAccount findSession(Account2 target) {
        if (target == null) {
            throw new IllegalArgumentException("account is required");
        }
        // Looks up the stored copy by key, so the returned clone reflects what the repository
        // holds rather than the caller's instance.
        Account2 found = this.findById(target.accountKey);
        if (found.isAutoConnect()) {
            throw new IllegalArgumentException("can not create a mutable instance of a deleted account");
        }
        return new MutableAccount((Account2)found.clone());
    }

    @Override
    public MutableAccount openSession(Account2 account) {
        if (account == null) {
            throw new IllegalArgumentException("account is required");
        }
        // An existing MutableAccount is returned as is, not cloned, so edits land on that same
        // instance.
        if (account instanceof MutableAccount) {
            return (MutableAccount)account;
        }
        if (account.isAutoConnect()) {
            throw new IllegalArgumentException("can not create a mutable instance of a deleted account");
        }
        // Any other account is wrapped in a clone rather than in the object passed in.
        return new MutableAccount((Account2)account.clone());
    }

    @Override
    public void registerListener(AccountListener listener) {
        if (listener == null) {
            throw new NullPointerException("ConfigAccountRepository::addListener");
        }
        synchronized (listenerLock) {
            // Listeners are compared by identity, so registering the same instance again does
            // nothing.
            for (WeakReference<AccountListener> weakRef : listeners) {
                if (listener != weakRef.get()) continue;
                return;
            }
            ArrayList<WeakReference<AccountListener>> newList = new ArrayList<>();
            // Cleared references are dropped while copying, so the list doesn't keep growing with
            // dead entries.
            for (WeakReference<AccountListener> weakRef : listeners) {
                if (weakRef.get() == null) continue;
                newList.add(weakRef);
            }
            newList.add(new WeakReference<>(listener));
            listeners = newList;
            return;
        }
    }

    /**
     * Reads the listener list without listenerLock; registerListener swaps in a new list instead
     * of changing the one being iterated.
     */
    private void notifyAdded(Account2 account) {
        for (WeakReference<AccountListener> weakRef : listeners) {
            AccountListener listener = weakRef.get();
            if (listener == null) {
                continue;
            }
            // An exception from one listener is logged and the loop continues, so the remaining
            // listeners are still called.
            try {
                listener.accountAdded(account);
                continue;
            }
            catch (Exception ex) {
                Log2.error("ConfigAccountRepository::notifyAdded", ex);
            }
        }
    }

    /**
     * Delivers an in-place replacement through accountRenamed(old, new), with the same
     * log-and-continue handling as notifyAdded.
     */
    private void notifyUpdated(Account2 oldAccount, Account2 newAccount) {
        for (WeakReference<AccountListener> weakRef : listeners) {
            AccountListener listener = weakRef.get();
            if (listener == null) {
                continue;
            }
            try {
                listener.accountRenamed(oldAccount, newAccount);
                continue;
            }
            catch (Exception ex) {
                Log2.error("ConfigAccountRepository::notifyAdded", ex);
            }
        }
    }

    /**
     * Called once per purged account by reload, after the config has been saved.
     */
    private void notifyRemoved(Account2 account) {
        for (WeakReference<AccountListener> weakRef : listeners) {
            AccountListener listener = weakRef.get();
            if (listener == null) {
                continue;
            }
            try {
                listener.accountRemoved(account);
                continue;
            }
            catch (Exception ex) {
                Log2.error("ConfigAccountRepository::notifyAdded", ex);
            }
        }
    }
}
