/*
 * Sweeps timed-out avatar requests when run, doing nothing unless the contacts manager reports it
 * can accept a task. The work itself runs as a submitted task. It moves each request older than a
 * minute from the requested map back into the pending map with one more retry, drops any request
 * past three retries, and then asks the manager to send the next avatar request.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import sasl.Jid;

class AvatarRequestCleaner implements Runnable {
    final ContactsManager avatarManager;

    AvatarRequestCleaner(ContactsManager m) {
        this.avatarManager = m;
    }

    @Override
    public void run() {
        if (this.avatarManager.isSubmitReady()) {
            this.avatarManager.submitTask(new Runnable() {

                @Override
                public void run() {
                    // The loop iterates over a copy of the map because entries are removed from
                    // the live map inside the loop.
                    for (Map.Entry<String, ContactsManager.PendingAvatar> entry : new HashMap<String, ContactsManager.PendingAvatar>(avatarManager.requestedAvatars).entrySet()) {
                        ContactsManager.PendingAvatar pendingAvatar = entry.getValue();
                        Long timeStamp = pendingAvatar.timestamp;
                        // 1 * 60 * 1000 is 60000 ms, so a request sent 61 seconds ago counts as
                        // timed out.
                        if (System.currentTimeMillis() - timeStamp > 1 * 60 * 1000) {
                            avatarManager.requestedAvatars.remove(entry.getKey());
                            Log2.log("Avatar", "Remove request avatar with id - timeout : " + pendingAvatar.packetId);
                            pendingAvatar.retryCount++;

                            // The counter is bumped before this test, so a request that reaches
                            // its fourth timeout has retryCount 4 and is dropped for good.
                            if (pendingAvatar.retryCount > 3) {
                                Log2.log("Avatar", "Remove request avatar from queue for jid : " + new Jid(entry.getKey()).getDisplayName());
                                avatarManager.pendingAvatars.remove(entry.getKey());
                                continue;
                            }
                            avatarManager.pendingAvatars.put(entry.getKey(), pendingAvatar);
                        }
                    }
                    avatarManager.requestNextAvatar();
                }
            });
        }
    }
}
