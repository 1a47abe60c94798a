/*
 * Callback that receives the byte count of each counted read or write.
 */
package net.jalvovia;

public interface ByteCountListener {
    public void onBytesRead(int count);
    public void onBytesWritten(int count);
}
