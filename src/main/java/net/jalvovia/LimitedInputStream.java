/*
 * Keeps a byte budget set in the constructor and returns -1 once it is spent, even if the source
 * has more. remaining shrinks with reads and skips. close can leave the source open when called by
 * the creating thread.
 */
package net.jalvovia;

import java.io.IOException;
import java.io.InputStream;

// Reads at most a fixed number of bytes from the underlying stream.
public class LimitedInputStream extends InputStream {
    private InputStream source;
    private int remaining;
    /**
     * When true, a close from the creating thread leaves the source open, while a close from any
     * other thread closes it.
     */
    private boolean ownerThreadOnly;
    private Thread creatorThread;

    public LimitedInputStream(InputStream is, int bytesToRead, boolean ownerThreadOnly) {
        super();

        if (is == null)
            throw new IllegalArgumentException("is is null");
        if (bytesToRead < 0)
            throw new IllegalArgumentException("bytesToRead less than zero");
        source = is;
        remaining = bytesToRead;
        this.ownerThreadOnly = ownerThreadOnly;
        creatorThread = Thread.currentThread();
    }

    public int available() throws IOException {
        return source.available();
    }

    public void close() throws IOException {
        if (Thread.currentThread() != creatorThread || !ownerThreadOnly)
            source.close();
    }

    public synchronized void mark(int readlimit) {
        source.mark(readlimit);
    }

    public boolean markSupported() {
        return source.markSupported();
    }

    /**
     * The request is clipped to the budget; with remaining 5 and len 100, at most 5 bytes are
     * read.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        if (remaining == 0) return -1;

        int read = source.read(b, off, Math.min(len, remaining));

        remaining -= read;

        return read;
    }

    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public synchronized void reset() throws IOException {
        source.reset();
    }

    /**
     * Skips are clipped the same way, so skipping past the budget stops at it.
     */
    public long skip(long n) throws IOException {
        long skipped = source.skip(Math.min(n, remaining));
        remaining -= (int) skipped;
        return skipped;
    }

    public int read() throws IOException {
        if (remaining == 0)
            return -1;

        // remaining drops only when a byte was actually returned.
        int read = source.read();
        if (read != -1)
            remaining--;

        return read;
    }
}
