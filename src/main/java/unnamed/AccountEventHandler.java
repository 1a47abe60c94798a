package unnamed;

/**
 * Account events of the application; the host pauses it while the user interface is paused.
 */
public class AccountEventHandler implements AccountEventListener {
    private boolean paused;

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isPaused() {
        return paused;
    }

    @Override
    public void accountAdded(Account2 account) {
    }

    @Override
    public void accountRemoved(Account2 account) {
    }

    @Override
    public void accountRenamed(Account2 account1, Account2 account2) {
    }
}
