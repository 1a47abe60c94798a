package logging;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.Enumeration;

import unnamed.LogSink;
import unnamed.Log2;
import util.Comparator2;
import util.StringUtils;
import files.FileHandle;
import files.FileInfo;
import files.FileSystem;

/**
 * A {@link LogSink} that writes a rolling set of log files to a directory.
 */
public class RollingFileLogger implements LogSink {

	/** Connector for accessing the file system. */
	private final net.jalvovia.Connector connector;
	/** Connector for retrieving file information. */
	private final FileSystem fileSystem;
	/** Name of directory for log files. */
	private String directoryName;
	/** Maximum log file size in bytes. */
	private int maxBytes;

	/** Name of the currently open log file. */
	private String fileName;

	/** Size of currently open log file. */
	private int bytesWritten;
	/** Currently open log file. */
	private FileHandle currentFile;
	/** Currently open log stream. */
	private PrintStream currentStream;
	/** When true, indicates we should not try to open a file. */
	private boolean closed;
	/** When true, indicates the current stream is in use. */
	private boolean writing;

	/** The next time to for checking for expired log files. */
	private long nextPruneTime;
	/** The minimum log priority to record. */
	private int level;
	/** The earliest time at which we should attempt to reopen the log file. */
	private long retryAfter;
	/** Synchronization lock for the log file. */
	private Object lock;

	/** URL of the log directory. */
	String directoryUrl;

	/**
	 * Creates a log that writes a rolling set of logs under
	 * the directory specified by {@code dirName}.
	 *
	 * @param connector  Connector for accessing the file system.
	 * @param fileSystem Provides directory paths and file listings.
	 * @param dirName    Name of the directory for log files.
	 * @param maxBytes   Maximum log file size.
	 */
	public RollingFileLogger(net.jalvovia.Connector connector, FileSystem fileSystem, String dirName, int maxBytes) {
		this.connector = connector;
		this.fileSystem = fileSystem;
		this.directoryName = dirName;
		this.maxBytes = maxBytes;
		this.lock = new Object();
		// Ends with "/" so that pruning and directory creation see the same form of the path.
		this.directoryUrl = "file:" + fileSystem.getDirectoryPath(directoryName);
		if (!directoryUrl.endsWith("/")) {
			directoryUrl = directoryUrl + "/";
		}
	}

	/**
	 * Opens a log file.
	 */
	private void openLogFile() {
		try {
			ensureDirectory();
			pruneOldLogs();
			// Closes any file already open, so rolling over releases the previous handle before
			// the new one opens.
			closeLogFile();
			this.fileName = buildFileName();
			this.currentFile = (FileHandle) connector.connect(fileName, 3);
			if (!currentFile.exists()) {
				currentFile.create();
			}
			this.currentStream = new PrintStream(currentFile.openOutputStream());
			this.bytesWritten = 0;
		} catch (Throwable e) {
			closeLogFile();
			try {
				System.out.println("Failed to open log file. " + e.getMessage());
			} catch (Exception ex) {
			}
		} finally {
			// Set on success as well as failure. After a failed open, acquireStream returns null
			// for 60 s instead of retrying on every write.
			this.retryAfter = System.currentTimeMillis() + (60 * 1000);
		}
	}

	/**
	 * Builds the name of a new log file.
	 *
	 * @return The new file name
	 */
	private String buildFileName() {
		// The millisecond timestamp gives each rolled-over file its own name.
		return directoryName + "_" + System.currentTimeMillis() + ".txt";
	}

	/**
	 * Closes the currently open log file.
	 */
	private void closeLogFile() {
		if (currentStream != null) {
			try {
				currentStream.close();
			} catch (Exception e) {
			}
			currentStream = null;
		}
		if (currentFile != null) {
			try {
				currentFile.close();
			} catch (Exception e) {
			}
			currentFile = null;
		}
	}

	/**
	 * Creates the log directory.
	 *
	 * @throws IOException
	 */
	private void ensureDirectory() throws IOException {
		FileHandle file = null;
		try {
			file = (FileHandle) this.connector.connect(directoryUrl, 3);
			if (!file.exists()) {
				this.fileSystem.createDirectory(directoryUrl);
			}
		} finally {
			if (file != null) {
				file.close();
			}
		}
	}

	/**
	 * Prunes expired and excessive log files from the directory.
	 */
	private void pruneOldLogs() {
		final long now = System.currentTimeMillis();
		// Pruning runs at most once a minute. A failed prune waits the same minute.
		if (now < nextPruneTime) {
			return;
		}
		try {
			String basedirPathsepFprefix = "file:" + fileSystem.getDirectoryPath(directoryName);
			final String basedirPath = !basedirPathsepFprefix.endsWith("/") ? basedirPathsepFprefix + "/" : basedirPathsepFprefix;
			final String fprefix = fileSystem.getFilePrefix(directoryName);
			// Sorted newest first, with ties broken by name, so the size budget below keeps the
			// most recent files.
			Enumeration files = fileSystem.listFiles(basedirPath, new Comparator2() {
				@Override
				public int compare(Object obj1, Object obj2) {
					final FileInfo fi1 = (FileInfo) obj1, fi2 = (FileInfo) obj2;
					if (fi1.lastModified > fi2.lastModified) {
						return -1;
					}
					if (fi1.lastModified < fi2.lastModified) {
						return 1;
					}
					return StringUtils.compare(fi1.name, fi2.name);
				}
			});
			// 7 days is 604,800,000 ms, which still fits in int arithmetic.
			final long expires = now - (7 * 24 * 60 * 60 * 1000);
			int totalSize = 0;
			while (files.hasMoreElements()) {
				FileInfo fi = (FileInfo) files.nextElement();
				if ((fi.name != null) && (fi.name.startsWith(fprefix))) {
					totalSize += fi.size;
					// The running total includes this file. A file is kept only if it is under 7
					// days old and the total is within 5,242,880 bytes. Example: sizes 3 MB, 2 MB,
					// 1 MB give totals 3, 5, 6 MB, so the third file is deleted. Names without the
					// prefix are neither counted nor deleted.
					boolean keep = (fi.lastModified > expires) && (totalSize <= (5 * 1024 * 1024));
					if (!keep) {
						deleteLogFile(fi.path);
					}
				}
			}
			this.nextPruneTime = now + (60 * 1000);
		} catch (Throwable e) {
			this.nextPruneTime = now + (60 * 1000);
		}
	}

	/**
	 * Deletes the specified log file
	 *
	 * @param path Log to delete
	 */
	private void deleteLogFile(String path) {
		FileHandle f = null;
		try {
			f = (FileHandle) connector.connect(path, 3);
			if (f.exists()) {
				f.delete();
			}
		} catch (Throwable e) {
			// Failure is not currently reported.
		} finally {
			// close the connection
			if (f != null) {
				try {
					f.close();
				} catch (Exception ex2) {
				}
			}
		}
	}

	/**
	 * Writes a message with an optional exception to the log file.
	 *
	 * @param message The formatted log message
	 * @param error An optional Throwable
	 * @param level Severity of the message.
	 */
	@Override
	public void write(String category, String message, Throwable error, int level) {
		// The level check comes first, so filtered entries never touch the lock.
		if (level < this.level) {
			return;
		}
		if (this.closed) {
			return;
		}

		// Build the log entry
		final StringBuffer sb = new StringBuffer();
		sb.append("[").append(Log2.levelName(level)).append("] - ");
		sb.append(new Date().toString()).append(": ");
		sb.append(message);
		if (error != null) {
			sb.append(". Exception details: ");
			sb.append(formatThrowable(error));
		}

		// Write the log entry
		PrintStream out = null;
		boolean errorOccurred = false;
		try {
			out = acquireStream();
			if (out != null) {
				out.println(sb.toString());
				// Counts characters plus one for the line end. It is used only to compare against
				// maxBytes for rollover.
				bytesWritten += sb.length();
				bytesWritten += 1;
				out.flush();
			}
		} catch (Exception e) {
			errorOccurred = true;
		} catch (Throwable t) {
			errorOccurred = true;
			throw t;
		} finally {
			releaseStream(out, errorOccurred);
		}
	}

	/**
	 * Returns a printable representation of an exception
	 *
	 * @param e The associated exception
	 */
	protected String formatThrowable(Throwable e) {
		return e.toString();
	}

	/**
	 * Gets exclusive access to the current stream.
	 *
	 * @return The current stream, or null if no log file is open. The caller
	 *         must use releaseStream() to release it.
	 */
	private PrintStream acquireStream() {
		// The writing flag admits one writer at a time while the actual write happens outside the
		// lock. If openLogFile fails, retryAfter is now in the future, so the next pass returns
		// null instead of spinning.
		while (true) {
			synchronized (this.lock) {
				try {
					if (currentStream == null) {
						if (closed) {
							return null;
						}
						if (retryAfter > System.currentTimeMillis()) {
							return null;
						}
						openLogFile();
					}
					if (currentStream == null) {
						continue;
					}
					if (writing) {
						try {
							lock.wait();
						} catch (InterruptedException e) {
						}
						continue;
					}
					writing = true;
					return currentStream;
				} finally {
					// Notifies on every exit path so that threads waiting for writing to clear
					// re-check.
					lock.notifyAll();
				}
			}
		}
	}

	/**
	 * Release exclusive access to the current stream.
	 */
	private void releaseStream(PrintStream stream, boolean errorOccurred) {
		synchronized (lock) {
			try {
				// A null stream means acquireStream granted nothing, so the writing flag is left
				// alone.
				if (stream != null) {
					writing = false;
					if (closed || errorOccurred) {
						closeLogFile();
					} else if (bytesWritten >= maxBytes) {
						// Reaching maxBytes opens a new file, and openLogFile closes the old one
						// first.
						openLogFile();
					}
				}
			} finally {
				lock.notifyAll();
			}
		}
	}

	/**
	 * Changes the minimum system log record level.
	 */
	@Override
	public void setLevel(int newLevel) {
		if (newLevel < 0) {
			newLevel = 0;
		} else if (newLevel > 5) {
			newLevel = 5;
		}
		level = newLevel;
	}

	/**
	 * Gets the minimum system log record level.
	 */
	@Override
	public int getLevel() {
		return level;
	}
}
