package unnamed;

class AddListenerTask implements Runnable {
    final AccountStatusTracker owner;
    final AccountStatusListener listener;

    AddListenerTask(AccountStatusTracker owner, AccountStatusListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void run() {
        this.owner.addListener(this.listener);
    }
}
