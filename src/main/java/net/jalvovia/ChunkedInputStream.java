package net.jalvovia;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream which reads an HTTP chunked transfer encoded input stream
 * and returns the unchunked data. It only supports reading - mark, reset and
 * skip are not supported. Also available is not supported, that is, there
 * is no way of ascertaining the number of bytes available before reading
 * will block.
 *
 */


public class ChunkedInputStream extends InputStream {

    /**
     * The input stream being decoded.
     */
    private InputStream source;

    /**
     * The number of bytes remaining in the current chunk.
     */
    private int chunkRemaining;

    /**
     * True if the stream is closed.
     */
    private boolean closed;

    /**
     * True if we've read the first chunk.
     */
    private boolean firstChunk = true;

    /**
     * Together these decide whether close reaches the source stream.
     */
    private Thread creatorThread;
    private boolean ownerThreadOnly;

    /**
     * Constructs a new ChunkedTransferDecodingStream. Calls to read will
     * delegate to the specified input stream. If mark or reset are called, the
     * IllegalStateException will be thrown.
     *
     * @param is The InputStream to decode.
     * @param reducedOverhead If true, a close call from the thread which
     *                        created the instance leaves the underlying
     *                        stream open.
     */
    public ChunkedInputStream(InputStream is, boolean reducedOverhead) {
        super();

        if (is == null)
            throw new IllegalArgumentException("ChunkedTransferDecodingStream::ctor - is is null");

        source = is;
        this.ownerThreadOnly = reducedOverhead;
        // Captured once; close compares the calling thread against it.
        creatorThread = Thread.currentThread();
    }

    /**
     * Not supported, called will throw IllegalStateException.
     *
     * @return Nothing. Always throws IllegalStateException.
     * @throws IOException If the stream has been closed.
     */
    public int available() throws IOException {
        if (closed) throw new IOException("stream has been closed");

        throw new IllegalStateException("available not supported");
    }

    /**
     * Closes the stream. After close is called any attempts to read, include
     * calls to available, will throw an IOException. Calling close multiple
     * times will result in an IOException. Closing the stream closes the
     * stream supplied in the constructor, unless reducedOverhead was set and
     * close is called from the thread which created the instance.
     *
     * @throws IOException If the stream has already been closed.
     */
    public void close() throws IOException {
        if (closed) throw new IOException("stream has been closed");
        closed = true;
        // With ownerThreadOnly set, a close from the creating thread leaves source open for
        // further reads. Any other thread, or ownerThreadOnly false, closes it.
        if (Thread.currentThread() != creatorThread || !ownerThreadOnly)
            source.close();
    }

    /**
     * Not supported, any calls to this method will throw the
     * IllegalStateException.
     *
     * @param readlimit Not used.
     */
    public synchronized void mark(int readlimit) {
        throw new IllegalStateException("mark not supported");
    }

    /**
     * Always returns false, this stream does not support mark/reset.
     *
     * @return A false value.
     */
    public boolean markSupported() {
        return false;
    }

    /**
     * Not supported, always throws IllegalStateException.
     */
    public synchronized void reset() throws IOException {
        throw new IllegalStateException("reset not supported");
    }

    /**
     * Not supported, skip will throw an IllegalStateException.
     *
     * @param n Nothing, all calls to skip will throw the exception.
     * @return Nothing, all calls to skip will throw the exception.
     */
    public long skip(long n) throws IOException {
        if (closed) throw new IOException("stream has been closed");

        throw new IllegalStateException("skip not supported");
    }

    /**
     * Reads the next byte in the stream. If necessary the next chunk header is
     * read.
     *
     * @return The next byte in the stream, or -1 at end of stream.
     * @throws java.io.IOException If the stream is closed or an error reading
     * from the underlying stream occurs,
     * including EOF prior to reading the last
     * chunk.
     */
    public int read() throws IOException {
        if (closed) throw new IOException("stream has been closed");

        // chunkRemaining is 0 before the first header and after each chunk is consumed. It is -1
        // after the last chunk, so later reads return -1 without touching source.
        if (chunkRemaining == 0) readChunkHeader();

        if (chunkRemaining > 0) {
            chunkRemaining--;
            int b = source.read();
            if (b == -1) throw new IOException("EOF before all chunk data read");
            return b;
        } else {
            return -1;
        }
    }

    /**
     * Equivalent to read(b, 0, b.length).
     *
     * @param b The buffer to read into.
     * @return The number of bytes read, or -1 at end of stream.
     * @throws java.io.IOException If the stream is closed or an error reading
     * from the underlying stream occurs, including EOF prior to reading the last
     * chunk.
     */
    public int read(byte[] b) throws IOException {
        if (b == null)
            throw new IllegalArgumentException("ChunkedTransferDecodingStream::read - b is null");
        return read(b, 0, b.length);
    }

    /**
     * Reads into data from the current chunk. If necssary the next chunk
     * header is read, in the event the chunk is already consumed. Reading does
     * not cross chunk boundaries - the number of bytes read may be less than
     * the number requested even if this is not the last chunk.
     *
     * @param b The buffer to read into.
     * @param offset The offset into the array to begin writing at.
     * @param length The number of bytes to read into the buffer.
     * @return The number of bytes read, or -1 at end of stream.
     * @throws java.io.IOException If the stream is closed or an error reading
     * from the underlying stream occurs,
     * including EOF prior to reading the last
     * chunk.
     */
    public int read(byte[] b, int offset, int length) throws IOException {
        if (closed) throw new IOException("stream has been closed");

        if (b == null)
            throw new IllegalArgumentException("ChunkedTransferDecodingStream::read - b is null");
        // offset must lie inside b, so an empty array always throws here, even with length 0.
        if (offset < 0 || offset >= b.length)
            throw new ArrayIndexOutOfBoundsException(offset);
        if (length < 0)
            throw new ArrayIndexOutOfBoundsException(length);
        if (length + offset > b.length)
            throw new ArrayIndexOutOfBoundsException(length + offset);

        if (chunkRemaining == 0) readChunkHeader();

        if (chunkRemaining > 0) {
            // Capped at what is left of the chunk, so one call never reads into the CRLF that
            // follows it.
            int toRead = Math.min(chunkRemaining, length);
            int read = source.read(b, offset, toRead);
            if (read == -1) throw new IOException("EOF before all chunk data read");

            // source may return fewer bytes than asked for; only the bytes actually read are taken
            // off the chunk.
            chunkRemaining -= read;
            return read;
        } else {
            return -1;
        }
    }

    /**
     * Reads the next chunk header and sets the chunkRemaining field.
     * It is illegal (and undetectable) to call this when chunkRemaining
     * is > 0.
     *
     * @throws IOException If an error reading from the underlying stream
     * occurs, including EOF prior to reading the last chunk.
     */
    private void readChunkHeader() throws IOException {
        // The first header has no chunk data before it, so there is no CRLF to consume.
        if (!firstChunk) {
            // The previous chunk would have left CRLF in the stream - consume it
            if (source.read() != '\r') throw new IOException("CRLF missing after chunk");
            if (source.read() != '\n') throw new IOException("CRLF missing after chunk");
        } else {
            firstChunk = false;
        }

        // Read the hex chunk size up to CRLF one byte at a time, so that no
        // chunk data is consumed from the underlying stream.

        boolean cr = false;
        // Tells an all-zero size such as "000", which marks the last chunk, apart from an empty
        // line.
        boolean digitSeen = false;
        StringBuffer value = new StringBuffer();
        char c;
        while (true) {
            int toRead = source.read();
            if (toRead == -1) throw new IOException("EOF reading chunk size");
            c = (char) toRead;

            if (cr) {
                if (c == '\n')
                    break;
                throw new IOException("Invalid character reading chunk size");
            }
            if (c == '\r') {
                cr = true;
                continue;
            } else {
                // Anything but a hex digit rejects the stream, including spaces and chunk
                // extensions after ';'.
                if (Character.digit(c, 16) == -1)
                    throw new IOException("Chunked transfer encoded data was malformed.  Expected next chunk size, read: "+value.toString()+c);
                digitSeen = true;
                // Leading zeros do not change the size
                if (value.length() == 0 && c == '0')
                    continue;
                // An int holds at most 8 hex digits
                if (value.length() >= 8)
                    throw new IOException("Chunked transfer encoded data was malformed.  Chunk size too large");
                value.append(c);
            }
        }

        if(!digitSeen) {
            throw new IOException("CRLF found when chunk size expected");
        }

        // Every digit was a skipped leading zero, so this is the last chunk.
        if (value.length() == 0) {
            chunkRemaining = 0;
        } else {
            try {
                // For example, "1a" gives 26. "FFFFFFFF" exceeds Integer.MAX_VALUE, so parseInt
                // throws and the size is reported as malformed.
                chunkRemaining = Integer.parseInt(value.toString(), 16);
            } catch(NumberFormatException e) {
                throw new IOException("Chunked transfer encoded data was malformed.  Expected next chunk size, read: "+value.toString());
            }
            if (chunkRemaining < 0) {
                throw new IOException("Chunked transfer encoded data was malformed.  Expected next chunk size, read: "+value.toString());
            }
        }

        // Last chunk: consume the two bytes that follow it
        if (chunkRemaining == 0) {
            // Their values are not checked, and EOF here is not an error.
            source.read();
            source.read();

            // From here on, both read methods return -1 and readChunkHeader is never called again.
            chunkRemaining = -1;
        }
    }
}
