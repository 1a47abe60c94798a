package unnamed;

public interface AccountListener {
    void onAdded(Account2 account);

    void onRemoved(Account2 account);

    void onUpdated(Account2 account1, Account2 account2);
}
