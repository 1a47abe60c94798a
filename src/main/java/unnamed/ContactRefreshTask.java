/*
 * Runnable that hands the contact, message and subscription list captured at construction to the
 * session service's postMessages when it runs.
 */
package unnamed;

import java.util.List;
import sasl.Jid;

class ContactRefreshTask implements Runnable {
    final ChatSessionService owner;
    final Jid contact;
    final String message;
    /**
     * Raw List, passed to postMessages exactly as it was received.
     */
    final List subscriptions;

    ContactRefreshTask(ChatSessionService owner, Jid contact, String message, List subscriptions) {
        this.owner = owner;
        this.contact = contact;
        this.message = message;
        this.subscriptions = subscriptions;
    }

    @Override
    public void run() {
        this.owner.postMessages(this.contact, this.message, this.subscriptions);
    }
}
