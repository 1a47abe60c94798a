/*
 * Holds a timestamp that can be read, replaced and persisted with save.
 */
package unnamed;

public interface SyncCheckpoint
{
    public long getTimestamp();

    public void setTimestamp(long timestamp);

    public void save();
}
