/*
 * Task callback that, on completion, stores the fetched subscription in the owning RouteState,
 * loads the owner with the saved token, contact and password, and sets its state to 16 on success,
 * 14 on interruption or 15 on any other failure, all under owner.lock.
 */
package unnamed;

class SubscriptionLoader implements tasks.TaskCallback {

    final RouteState owner;

    final TaskFactory loader;

    final String token;


    SubscriptionLoader(RouteState owner, TaskFactory loader, String token) {
        this.owner = owner;
        this.loader = loader;
        this.token = token;
    }


    @Override
    public void onComplete() {
        synchronized (owner.lock) {
            try {
                owner.subscription = loader.getTransportService();
                // The user name needs at least 8 characters; a shorter one throws and ends in
                // state 15.
                Log2.info("Retrieved subscription for user " + owner.subscription.getUserName().substring(0, 8));
                owner.load(token, owner.contact, owner.subscription.getPassword());
                owner.setState(16);
            } catch (tasks.TaskInterruptedException interrupted) {
                owner.setState(14);
            } catch (Throwable e) {
                Log2.error("Subscription load failed", e);
                owner.setState(15);
            }
        }
    }

    @Override
    public void onProgress(int code, String message) {
    }
}
