/*
 * Callbacks ChatHistoryRepository delivers to its weakly held observers on owner and key changes.
 */
package unnamed;

public abstract interface ChatHistoryListener
{
    public abstract void onOwnerChanged(Account2 owner);

    public abstract void onKeyChanged(String key);

    public abstract void onOwnerRefresh(Account2 owner);
}
