package com.tellevel.sync;

import android.content.Context;

import unnamed.Log2;
import unnamed.RepositoryHolder;
import unnamed.ServiceContainer;

/**
 * Runs a phone-book sync in the background: the registered RepositoryHolder is notified with the running
 * adapter and refreshes its phone-book repository.
 */
public class SyncAdapter {

    private void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ((RepositoryHolder) ServiceContainer.resolve(RepositoryHolder.class)).onNotify(SyncAdapter.this);
                } catch (Exception e) {
                    Log2.error("SyncAdapter::sync", e);
                }
            }
        }, "PhonebookSync").start();
    }

    // First sync after the phone book was attached.
    public static void triggerSync(Context context) {
        new SyncAdapter().start();
    }

    public static void requestSync(Context context) {
        new SyncAdapter().start();
    }

    // Sync asked for by the user.
    public static void requestManualSync(Context context) {
        new SyncAdapter().start();
    }
}
