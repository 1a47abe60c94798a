package buffer;

// FIFO of bytes: appended at the end, drained from the front
public class ByteQueue {

    private byte[] data;
    private int start;
    private int size;

    public ByteQueue(int initialCapacity) {
        data = new byte[initialCapacity];
    }

    public int size() {
        return size;
    }

    public void append(byte[] bytes) {
        append(bytes, 0, bytes.length);
    }

    public void append(byte[] bytes, int offset, int length) {
        if (start + size + length > data.length) {
            byte[] grown = new byte[Math.max(data.length * 2, size + length)];
            System.arraycopy(data, start, grown, 0, size);
            data = grown;
            start = 0;
        }
        System.arraycopy(bytes, offset, data, start + size, length);
        size += length;
    }

    // fills dest from the front of the queue and removes those bytes
    public void drainTo(byte[] dest) {
        if (dest.length > size) {
            throw new IllegalArgumentException("only " + size + " bytes queued");
        }
        System.arraycopy(data, start, dest, 0, dest.length);
        start += dest.length;
        size -= dest.length;
        if (size == 0) {
            start = 0;
        }
    }
}
