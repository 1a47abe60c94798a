/*
 * Callback for items added, changed, removed, plus generic events.
 */
package unnamed;

public interface ItemListener<K> {
    void onAdded(K item);

    void onChanged(K oldItem, K item);

    void onRemoved(K item);

    void onEvent(Object eventType);
}
