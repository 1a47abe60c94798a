package tasks;

import android.app.Activity;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

// Work on a background executor, its result handed to onPostExecute on the activity's UI thread
public abstract class BackgroundTask<P, R> {

    protected static Executor executor = ThreadPools.executor;

    public static ThreadFactory createThreadFactory(final String name) {
        final AtomicInteger count = new AtomicInteger();
        return new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name + "-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        };
    }

    public abstract R doInBackground(P... params);

    protected void onPostExecute(R result) {
    }

    public void execute(final Activity activity, final P... params) {
        executor.execute(new Runnable() {
            public void run() {
                final R result = doInBackground(params);
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        });
    }
}
