/*
 * Callbacks fired when accounts are added, removed, or replaced by another account.
 */
package unnamed;

public interface AccountListener {
    void accountAdded(Account2 account);

    void accountRemoved(Account2 account);

    void accountRenamed(Account2 account1, Account2 account2);
}
