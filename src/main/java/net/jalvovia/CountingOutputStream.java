/*
 * Wraps an output stream and forwards writes, flush and close. The number of bytes each write is
 * given is added to a total and reported to an optional listener.
 */
package net.jalvovia;

import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends OutputStream {
    private long count;
    private final OutputStream sink;
    private final ByteCountListener listener;
    
    public CountingOutputStream(OutputStream sink, ByteCountListener listener) {
        this.sink = sink;
        this.listener = listener;
    }

    public long getCount() {
        return count;
    }

    public void flush() throws IOException {
        sink.flush();
    }

    public void close() throws IOException {
        sink.close();
    }

    public int hashCode() {
        return sink.hashCode();
    }

    public boolean equals(Object o) {
        return sink.equals(o);
    }

    public String toString() {
        return sink.toString();
    }

    public void write(int arg0) throws IOException {
        sink.write(arg0);
        count++;
        if (listener != null) 
            listener.onBytesWritten(1);
    }

    /**
     * Counting happens after the sink write returns, so a write that throws adds nothing.
     */
    public void write(byte[] buf) throws IOException {
        sink.write(buf);
        count += buf.length;
        if (listener != null) 
            listener.onBytesWritten(buf.length);
    }

    /**
     * Counts len rather than buf.length; for example, write(buf, 4, 10) on a 100-byte buffer adds
     * 10.
     */
    public void write(byte[] buf, int off, int len) throws IOException {
        sink.write(buf, off, len);
        count += len;
        if (listener != null) 
            listener.onBytesWritten(len);
    }
}
