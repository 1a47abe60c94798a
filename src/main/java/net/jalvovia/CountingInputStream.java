/*
 * Wraps an input stream and passes every call through. Bytes returned by reads are added to a
 * running total and also reported to an optional listener. skip, mark, reset and available are
 * delegated without counting.
 */
package net.jalvovia;

import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream extends InputStream {
    private long count;
    private final InputStream source;
    private final ByteCountListener listener;
    
    public CountingInputStream(InputStream source, ByteCountListener listener) {
        this.source = source;
        this.listener = listener;
    }
    
    public long getCount() {
        return count;
    }
    
    public void close() throws IOException {
        source.close();
    }
    
    /**
     * hashCode, equals and toString come from the wrapped source rather than this wrapper.
     */
    public int hashCode() {
        return source.hashCode();
    }
    
    public boolean equals(Object o) {
        return source.equals(o);
    }
    
    public String toString() {
        return source.toString();
    }

    /**
     * The count rises by one on every call, including a call that returns -1 at end of stream.
     */
    public int read() throws IOException {
        int ret = source.read();
        count++;
        if (listener != null) 
            listener.onBytesRead(1);
        return ret;
    }

    public int read(byte[] b) throws IOException {
        int ret = source.read(b);
        // Only positive results are counted, so a 0 or the -1 end marker leaves the count and the
        // listener untouched.
        if (ret > 0) {
            count += ret;
            if (listener != null) 
                listener.onBytesRead(ret);
        }
        return ret;
    }

    public int read(byte[] b, int offset, int len) throws IOException {
        int ret = source.read(b, offset, len);
        if (ret > 0) {
            count += ret;
            if (listener != null) 
                listener.onBytesRead(ret);
        }
        return ret;
    }

    public long skip(long arg0) throws IOException {
        return source.skip(arg0);
    }

    public int available() throws IOException {
        return source.available();
    }

    public synchronized void mark(int readlimit) {
        source.mark(readlimit);
    }

    public synchronized void reset() throws IOException {
        source.reset();
    }

    public boolean markSupported() {
        return source.markSupported();
    }
}
