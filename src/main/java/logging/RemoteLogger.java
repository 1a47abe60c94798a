package logging;

import net.jalvovia.EntryStore;
import net.jalvovia.ByteCountListener;
import net.jalvovia.Url;

import util.StringUtils;

import config.RequestFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

import unnamed.LogSink;
import unnamed.Log2;

/**
 * A {@link LogSink} that sends logs to a HTTP server.
 */
public class RemoteLogger implements LogSink {

	/** The connector used to make HTTP requests. */
	private RequestFactory connector;
	/** The URL to write log data to. */
	private String url;
	/** Collection of <code>StringBuffer</code>s waiting to be sent. */
	private Vector pending;
	/** Log entries collected for the next submission. */
	private StringBuffer batch;
	/** Maximum size of a batch in characters. */
	private final int maxBatchSize = 15 * 1024;
	/** Idle time after which a partly filled batch is queued for sending. */
	private final int idleFlushMs = 10 * 1000;
	/** The creation time that identifies this session of logs. */
	private String timestamp;
	/** Indicates if the next entry is the first of this session. */
	private boolean firstEntry = true;
	/** The thread that takes logs from the pending queue and sends them. */
	private Thread sender = null;
	/** The synchronization object that is notified when logs are available. */
	private Object notifier = new Object();
	/** Indicates if failing to send logs has caused this logger to stop. */
	private boolean stopped = false;
	/** Synchronization lock for the current batch. */
	private Object lock = new Object();
	/** Byte counter for this connector. */
	private ByteCountListener bytesCounter = new ByteCounter("Diagnostics", 0, 0, 0);
	/**
	 * Defaults to 0, so every entry at level 0 or above is written until setLevel is called.
	 */
	private int minLevel;

	/**
	 * Creates a new <code>RemoteLogger</code>.
	 *
	 * @param aConnector The connector to use to make HTTP requests.
	 * @param aUri Value of the d parameter of the log URL.
	 * @param aDomain Server name to which logs should be sent
	 * @param aMsisdn MSISDN of the current phone number
	 * @param aImsi IMSI of the current phone number
	 * @param aSsl Whether to use https.
	 */
	public RemoteLogger(final RequestFactory aConnector, final String aUri, final String aDomain, final String aMsisdn, final String aImsi, boolean aSsl) {
		connector = aConnector;
		// Milliseconds since the epoch. It tags this session in both the t= parameter and the
		// header key.
		timestamp = String.valueOf(new Date().getTime());

		StringBuffer b = new StringBuffer();
		if (aSsl) {
			b.append("https://");
		} else {
			b.append("http://");
		}
		b.append(aDomain + "/Logging/log.ashx");
		b.append("?u=");
		// The null checks leave the parameter empty, because StringBuffer.append(null) would write
		// the text "null".
		if (aImsi != null) {
			b.append(aImsi);
		}
		b.append("&c=");
		if (aMsisdn != null) {
			b.append(aMsisdn);
		}
		b.append("&d=").append(aUri);
		b.append("&t=").append(timestamp);
		url = b.toString();

		pending = new Vector();
		batch = new StringBuffer(maxBatchSize);
		sender = new Thread() {

			@Override
			public void run() {
				// Reset each time a batch is taken from the queue, not only after a successful
				// send. It drives the idle flush below.
				long lastSuccess = new Date().getTime();
				do {
					StringBuffer toSend = null;
					synchronized (pending) {
						if (pending.size() > 0) {
							toSend = (StringBuffer) pending.elementAt(0);
							pending.removeElementAt(0);
						}
					}
					// When nothing is queued and 10 s have passed since the last dequeue, the
					// partial batch is queued so entries do not wait for it to fill. Locking lock
					// before pending matches write and ensureRoom, so the two threads cannot
					// deadlock.
					if ((toSend == null) && (new Date().getTime() - lastSuccess > idleFlushMs)) {
						synchronized (lock) {
							synchronized (pending) {
								if (batch.length() > 0) {
									pending.addElement(batch);
									batch = new StringBuffer();
									// In a do-while, continue re-tests !stopped and then loops to
									// send the batch just queued.
									continue;
								}
							}
						}
					}
					if (toSend != null) {
						lastSuccess = new Date().getTime();
						// A failed batch goes back to the front to keep entries in order. It is
						// dropped once 1000 or more are queued.
						if (!send(toSend)) {
							if (pending.size() < 1000) {
								pending.insertElementAt(toSend, 0);
							}
							// This local object shadows the field and no other code can notify it,
							// so the wait is a plain 2-second pause before retrying.
							Object lock = new Object();
							synchronized (lock) {
								try {
									lock.wait(2000);
								} catch (InterruptedException e) {
								}
							}
						}
					}
					// If more batches are queued, loop straight away without waiting.
					synchronized (pending) {
						if (pending.size() > 0) {
							continue;
						}
					}
					try {
						synchronized (notifier) {
							// Wakes when ensureRoom queues a full batch, or after 10 s so the idle
							// flush can run.
							notifier.wait(10000);
						}
					} catch (InterruptedException e) {
					}
				} while (!stopped);
				// Runs once the loop stops. It drains the queue, then closes the array and object
				// opened by writeHeader.
				synchronized (lock) {
					synchronized (pending) {
						while (pending.size() > 0) {
							StringBuffer toSend = (StringBuffer) pending.elementAt(0);
							pending.removeElementAt(0);
							send(toSend);
						}
					}
					batch.append("]});\r\n");
					send(batch);
				}
			}
		};
		sender.setPriority(Thread.MIN_PRIORITY);
		sender.start();
	}

	/**
	 * Sends a collection of logs
	 *
	 * @param toSend Logs to be submitted to the server
	 * @return Whether or not the logs were successfully sent.
	 */
	private boolean send(StringBuffer toSend) {
		// An empty buffer counts as sent, so no request is made for it.
		if (toSend.length() == 0) {
			return true;
		}
		OutputStream out = null;
		EntryStore connection = null;
		try {
			byte[] b = toSend.toString().getBytes("utf-8");
			connection = connector.connectWith(Url.parse(url), bytesCounter);
			connection.removeEntry("POST");
			connection.putEntry("Content-Type", "application/x-astrasync-log");
			connection.putEntry("Content-Language", "en-US");
			out = connection.openOutputStream();
			out.write(b);
			out.flush();

			// Any size() other than 200 stops the logger for good. It still returns true, so this
			// batch is not requeued.
			if (connection.size() != 200) {
				stopped = true;
				Log2.error("Error writing network trace message.\r\n" + "Invalid response received from server.\r\n" + "Terminating network diagnostic logging.");
			}
			InputStream in = connection.openStream();
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}

			return true;
		} catch (Throwable t) {
			Log2.error("Error writing network trace message", t);
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
			if (connection != null) {
				try {
					connection.commit();
				} catch (IOException ignore) {
				}
			}
		}
	}

	/**
	 * Adds the header of this trace session to the batch.
	 */
	private void writeHeader() {
		// Written once, into the first batch only. Later batches start with "," and continue the
		// same events array.
		batch.append("// Beginning trace capture\r\n");
		batch.append("if(!window.EventCaptureTraces) window.EventCaptureTraces = {};\r\n");
		batch.append("window.EventCaptureTraces[" + timestamp + "] = (\r\n");
		batch.append("{\"events\":[\r\n");
	}

	/**
	 * Write a message seen by the log subsystem.
	 *
	 * @param message The message to write.
	 * @param error An optional <code>Throwable</code>.
	 * @param level The severity of the log message.
	 */
	@Override
	public void write(String category, String message, Throwable error, int level) {
		// Entries are dropped once the logger has stopped or when they fall below minLevel.
		if (stopped) {
			return;
		} else if (level < minLevel) {
			return;
		}
		String levelName = Log2.levelName(level);
		StringBuffer logLine = new StringBuffer();
		logLine.append("{\"");
		logLine.append(Thread.currentThread().getName());
		logLine.append("\":{\"m\":\"");
		StringUtils.appendEscaped(message, logLine);
		if (error != null) {
			StringUtils.appendEscaped(". Exception details: ", logLine);
			StringUtils.appendEscaped(error.getClass().getName() + ", message: " + error.getMessage(), logLine);
		}
		logLine.append("\",\"jst\":");
		logLine.append(String.valueOf(new Date().getTime()) + ",");
		logLine.append("\"c\":\"" + levelName + "\"}}\r\n");
		synchronized (lock) {
			// The first entry is preceded by a space and later ones by a comma. The +1 in
			// ensureRoom reserves room for that separator.
			if (firstEntry) {
				firstEntry = false;
				writeHeader();
				ensureRoom(logLine.length() + 1);
				batch.append(" ");
			} else {
				ensureRoom(logLine.length() + 1);
				batch.append(",");
			}
			batch.append(logLine.toString());
		}
	}

	/**
	 * Ensures that there is room in the current <code>StringBuffer</code> for
	 * the specified number of characters.
	 *
	 * @param required The number of characters that must be available.
	 */
	private void ensureRoom(int required) {
		// The length > 0 test stops an empty batch from being queued. An entry longer than 15360
		// characters still goes into an empty batch whole. Example: a batch of 15000 characters
		// plus an entry needing 401 gives 15401 > 15360, so the batch is queued first.
		if ((batch.length() > 0) && (batch.length() + required > maxBatchSize)) {
			synchronized (pending) {
				pending.addElement(batch);
				batch = new StringBuffer(maxBatchSize);
			}
			synchronized (notifier) {
				notifier.notify();
			}
		}
	}

	/**
	 * Changes the minimum system log record level.
	 */
	@Override
	public void setLevel(int newLevel) {
		// Clamped to the range 0..5.
		if (newLevel < 0) {
			newLevel = 0;
		} else if (newLevel > 5) {
			newLevel = 5;
		}
		minLevel = newLevel;
	}

	/**
	 * Gets the minimum system log record level.
	 */
	@Override
	public int getLevel() {
		return minLevel;
	}
}
