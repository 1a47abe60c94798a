package unnamed;

import android.content.Context;
import com.google.analytics.tracking.android.l_2;
import com.google.analytics.tracking.android.z_2;

public class AnalyticsTracker implements Analytics {
    private Context context;

    public AnalyticsTracker(Context c) {
        context = c;
    }

    public void trackEvent(String category, String action, String label, Long value) {
        try {
            l_2.a(context).a(z_2.a(category, action, label, value).a());
        } catch (Throwable t) {
            return;
        }
    }

    public void dispatch() {
        l_2.a(context).b();
    }
}
