/*
 * Contract for recording analytics events and flushing any queued hits.
 */
package unnamed;

/**
 * Analytics event tracking.
 */
public interface Analytics {
    public void trackEvent(String category, String action, String label, Long value);

    public void dispatch();
}
