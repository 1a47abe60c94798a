/*
 * Sends events through the Google Analytics EasyTracker instance obtained from the stored Android
 * context, and pushes locally queued hits out when dispatch is called.
 */
package unnamed;

import android.content.Context;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class AnalyticsTracker implements Analytics {
    private Context context;

    public AnalyticsTracker(Context c) {
        context = c;
    }

    public void trackEvent(String category, String action, String label, Long value) {
        try {
            EasyTracker.getInstance(context).send(MapBuilder.createEvent(category, action, label, value).build());
        } catch (Throwable t) {
            // Any Throwable from building or sending the event is swallowed, so a tracking failure
            // does not reach the caller.
            return;
        }
    }

    public void dispatch() {
        EasyTracker.getInstance(context).dispatchLocalHits();
    }
}
