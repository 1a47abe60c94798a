package unnamed;

public abstract interface AccountStatusListener {
    public abstract void onStatusChanged(Account2 account, AccountStatusTracker.ConnectionState connectionState);
}
