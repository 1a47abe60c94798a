/*
 * Task callback that, when loading finishes, installs the loader's transport service as the
 * handler's subscription and reports its token. All work runs under handler.lock, and any
 * Throwable switches to the failure path.
 */
package unnamed;

import tasks.TaskCallback;

class SubscriptionLoadCallback implements TaskCallback {
    final RouteState handler;
    final TaskFactory loader;
    final String jid;

    SubscriptionLoadCallback(RouteState handler, TaskFactory loader, String jid) {
        this.handler = handler;
        this.loader = loader;
        this.jid = jid;
    }

    @Override
    public void onComplete() {
        synchronized (handler.lock) {
            try {
                handler.subscription = loader.getTransportService();
                Log2.info("Retrieved subscription for user " + handler.subscription.getUserName().substring(0, 8));
                // On success the subscription is updated with the token and the state moves to 16.
                handler.updateSubscription(this.jid, handler.session, handler.subscription.getToken());
                handler.setState(16);
            } catch (Throwable e) {
                Log2.error("Subscription load failed", e);
                handler.updateSubscription(this.jid, handler.session, "");
                handler.onSubscriptionFailed();
            }
        }
    }

    @Override
    public void onProgress(int status, String text) {

    }

}
