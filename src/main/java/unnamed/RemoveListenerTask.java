package unnamed;

class RemoveListenerTask implements Runnable {
    final AccountStatusTracker owner;
    final AccountStatusListener listener;

    RemoveListenerTask(AccountStatusTracker owner, AccountStatusListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void run() {
        this.owner.removeListener(this.listener);
    }
}
