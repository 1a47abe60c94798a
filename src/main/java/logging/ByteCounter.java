package logging;

import net.jalvovia.ByteCountListener;

/**
 * Implementation of <code>ByteCountListener</code>for tracking the number of
 * bytes read and written by a connection.
 *
 */
public class ByteCounter implements ByteCountListener {

	/** Name of this counter. */
	private String               name;
	/** The number of bytes in. */
	private long                 received;
	/** The number of bytes out. */
	private long                 sent;
	/** The maximum amount of total data allowed, in bytes. */
	private long                 limit;

	/**
	 * Creates a new <code>ByteCounter</code>.
	 * 
	 * @param aPath Name of this counter.
	 * @param aReceived The number of bytes already received.
	 * @param aSent The number of bytes already sent.
	 * @param aLimit The maximum number of total bytes allowed.
	 */
	public ByteCounter(String aPath, long aReceived, long aSent, long aLimit) {
		// The limit is only stored and returned by getLimit; nothing in this class checks sent or
		// received totals against it.
		name = aPath;
		received = aReceived;
		sent = aSent;
		limit = aLimit;
	}

	@Override
	public synchronized void onBytesRead(int count) {
		// Synchronized so that concurrent read and write callbacks never lose an increment to a
		// racing update.
		received += count;
	}

	@Override
	public synchronized void onBytesWritten(int count) {
		sent += count;
	}

	/**
	 * Returns the number of bytes received.
	 * 
	 * @return The number of bytes received.
	 */
	public synchronized long getReceived() {
		// The getters also synchronize, which keeps 64-bit reads from seeing a half-written long.
		return received;
	}

	/**
	 * Returns the number of bytes sent.
	 * 
	 * @return The number of bytes sent.
	 */
	public synchronized long getSent() {
		return sent;
	}

	/**
	 * Returns the total number of bytes allowed over send and receive.
	 * 
	 * @return The maximum number of bytes allowed.
	 */
	public synchronized long getLimit() {
		return limit;
	}

}
