/*
 * Watches the device contacts table and holds syncs caused by changes to at most one per interval,
 * which is one hour by default. attach registers the observer only when READ_CONTACTS is granted,
 * keeps the registrar and route, and starts a sync at once. Each content change calls refresh. It
 * syncs immediately if the interval since the last stamped refresh has passed, or else queues one
 * delayed sync for the time left. A SyncAdapter notification in onNotify stamps the refresh time
 * and makes the registrar apply its state with the stored route.
 */
package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import com.tellevel.sync.SyncAdapter;
import net.jalvovia.ByteCountListener;
import time.Clock;
import time.SystemClock;

public class ContactsObserver extends ContentObserver implements RepositoryHolder {
    /**
     * Monitor held by attach, unregisterObserver and refresh.
     */
    private final Object lock = new Object();
    private final Context context;
    private TimerScheduler scheduler;

    private Clock clock = new SystemClock();
    private long lastRefresh;
    /**
     * Minimum gap in milliseconds between syncs caused by changes; 3600000 ms is one hour.
     */
    private long interval = 3600000l;
    /**
     * Milliseconds until the queued sync runs; a nonzero value means a sync is already queued, so
     * further changes add nothing.
     */
    private int pendingDelay;

    private PhonebookRegistrar repository;
    private ByteCountListener route;

    public ContactsObserver(Context context, TimerScheduler scheduler) {
        // ContentObserver needs a Handler, and new Handler() binds to the current thread's Looper,
        // so construct this on a thread that has one.
        super(new Handler());

        this.context = context;
        this.scheduler = scheduler;
    }

    @Override
    public void attach(PhonebookRegistrar registrar, ByteCountListener route) {
        synchronized (lock) {
            // The previous registrar is detached first; if permission is then missing, the
            // observer is left with no registrar at all.
            if (repository != null)
                unregisterObserver(repository);

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, false, this);

                this.route = route;
                repository = registrar;

                // Starts a sync right away instead of waiting for the first contacts change.
                SyncAdapter.triggerSync(context);
            }
        }
    }

    public void unregisterObserver(PhonebookRegistrar registrar) {
        synchronized (lock) {
            // Identity check: only the registrar currently attached can detach; null or an older
            // registrar is ignored.
            if (registrar != null && registrar == repository) {
                context.getContentResolver().unregisterContentObserver(this);

                repository = null;
            }
        }
    }

    @Override
    public PhonebookRegistrar getRepository() {
        return repository;
    }

    @Override
    public void onChange(boolean selfChange) {
        // selfChange is ignored, so every change takes the throttled path.
        refresh(false);
    }

    private boolean isIntervalElapsed(long now) {
        // lastRefresh starts at 0, so with a real clock value this passes at once and the first
        // change after startup syncs immediately.
        return now - lastRefresh >= interval;
    }

    @Override
    public void refresh(boolean useVerification) {
        synchronized (lock) {
            // Verification requests skip both the interval check and the queued-delay check.
            if (useVerification) {
                SyncAdapter.requestManualSync(context);

                return;
            }

            long now = clock.now();
            if (isIntervalElapsed(now)) {
                SyncAdapter.requestSync(context);

                return;
            }

            // A delayed sync is already queued and will cover this change too.
            if (pendingDelay > 0)
                return;

            Log2.log("Refresh contact", "schedule refresh");

            // wait for the rest of the interval before syncing
            pendingDelay = (int) (interval - (now - lastRefresh));

            // Example: with the default hour and 1000000 ms since the last refresh, pendingDelay
            // is 2600000 and one sync runs after that delay.
            scheduler.setOnce(new Runnable() {
                @Override
                public void run() {
                    Log2.log("Refresh contact", "execute request refresh");

                    // Cleared before syncing so a later change can queue again; this runs without
                    // holding the lock.
                    pendingDelay = 0;
                    SyncAdapter.requestSync(context);
                }
            }, pendingDelay);
        }
    }

    @Override
    public long getTimestamp() {
        return lastRefresh;
    }

    @Override
    public void onNotify(Object value) {
        // Only SyncAdapter notifications are acted on.
        if (!(value instanceof SyncAdapter))
            return;

        if (repository == null)
            return;

        Log2.log("refresh contact", "do refresh");

        // Stamping here rather than when the sync was requested means the interval counts from the
        // last notification.
        lastRefresh = clock.now();

        // Passes the route that was stored at attach time.
        repository.applyState(route, true);
    }
}
