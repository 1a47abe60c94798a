package unnamed;

/**
 * Byte ring buffer between the audio threads and the network.
 */
public class AudioBuffer {

    private final byte[] data;
    private int readPos;
    private int writePos;
    private int count;

    public AudioBuffer(int capacity) {
        data = new byte[capacity];
    }

    public synchronized void write(byte[] bytes) {
        write(bytes, 0, bytes.length);
    }

    public synchronized void write(byte[] bytes, int offset, int length) {
        if (length > data.length - count) {
            throw new ArrayIndexOutOfBoundsException("audio buffer overflow");
        }
        for (int i = 0; i < length; i++) {
            data[writePos] = bytes[offset + i];
            writePos = (writePos + 1) % data.length;
        }
        count += length;
    }

    public synchronized int read(byte[] bytes) {
        int n = Math.min(bytes.length, count);
        for (int i = 0; i < n; i++) {
            bytes[i] = data[readPos];
            readPos = (readPos + 1) % data.length;
        }
        count -= n;
        return n;
    }

    public synchronized int available() {
        return count;
    }
}
