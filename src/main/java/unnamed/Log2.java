package unnamed;

import java.util.Vector;

/**
 * Logging framework that dispatches statements to attached sinks.
 */
public class Log2 {

    /**
     * Specified most verbose logging level
     */
    public final static int ALL = 0;

    /**
     * Specified fairly verbose logging level for heavyweight tasks
     */
    public final static int TRACE = 1;

    /**
     * Specified fairly verbose logging level
     */
    public final static int DEBUG = 2;

    /**
     * Specifies moderately verbose logging
     */
    public final static int INFO = 3;

    /**
     * Specifies important system warnings.
     */
    public final static int WARN = 4;

    /**
     * Specifies error-specific logging reports
     */
    public final static int ERROR = 5;

    /**
     * Logging starts off; dispatch drops every statement until setEnabled(true) is called.
     */
    private static boolean enabled = false;
    private static Vector sinks = new Vector();

    /**
     * Logs the specified timing debug message
     */
    public static void traceTiming(String prefix, String message, long timestamp) {
        // Appends the milliseconds elapsed since timestamp; a timestamp taken 250 ms earlier gives
        // "{250}". The line goes out at DEBUG through log().
        Log2.log("< " + prefix + "." + message + " {" + (System.currentTimeMillis() - timestamp) + "}");
    }

    /**
     * Adds the specified sink to the log sink collection.
     */
    public static void addSink(LogSink s, int level) {
        // Overwrites whatever level the sink already had.
        s.setLevel(level);
        sinks.addElement(s);
    }

    /**
     * Remove the specified sink from the
     * list of available log sinks
     */
    public static void removeSink(LogSink s) {
        // Removes only the first matching entry; a sink added twice stays attached once.
        sinks.removeElement(s);
    }



    /**
     * @param level
     * @return Whether any attached sink accepts the given level
     */
    public static boolean isLevelEnabled(int level) {
        // A sink accepts a level when its minimum is at or below it. A WARN (4) sink accepts ERROR
        // (5) but not DEBUG (2). This check ignores the enabled flag.
        for (int i = 0; i < sinks.size(); ++i) {
            if (((LogSink) sinks.elementAt(i)).getLevel() <= level) {
                return true;
            }
        }
        return false;
    }

    public static void setEnabled(boolean v) {
        enabled = v;
    }

    /**
     * @return Whether the trace log2 debug statement is enabled
     */
    public static boolean isTraceEnabled() {
        return isLevelEnabled(TRACE);
    }

    /**
     * Logs an trace statement to storage.
     *
     * @param msg A trace statement for debugging
     */
    public static void trace(String msg) {
        logAtLevel(msg, null, TRACE);
    }


    /**
     * Logs the input message to a log debug output
     *
     * @param msg The input message
     */
    public static void log(String msg) {
        debug("", msg, null);
    }

    /**
     * Log debug to the specified tag
     */
    public static void log(String tag, String msg) {
        debug(tag, msg, null);
    }


    /**
     * Logs the input throwable using the Log2 framework.
     *
     * @param code The input tag used for identification
     * @param th   The throwable to log
     */
    public static void debug(String code, Throwable th) {
        dispatch("", code, th, DEBUG);
    }

    /**
     * Logs the input throwable using the Log2 framework.
     *
     * @param tag  The input tag used for identification
     * @param code The log framework code to direct to
     * @param th   The throwable to log
     */
    public static void debug(String tag, String code, Throwable th) {
        dispatch(tag, code, th, DEBUG);
    }

    /**
     * Logs an informational message to
     * the log2 output channel
     *
     * @param msg The input message
     */
    public static void info(String msg) {
        info(msg, null);
    }

    /**
     * Logs an informational message and throwable
     * to the log2 dispatched channel.
     */
    public static void info(String msg, Throwable th) {
        logAtLevel(msg, th, INFO);
    }

    /**
     * Logs the specified warning message
     */
    public static void warn(String msg) {
        warn(msg, null);
    }

    /**
     * Logs the specified warning message with an associated throwable
     * @param msg The warning message to push to the dispatch queue
     * @param th The associated throwable to push to the dispatch
     */
    public static void warn(String msg, Throwable th) {
        logAtLevel(msg, th, WARN);
    }

    /**
     * Dispatches an error message to the configured log sinks
     *
     * @param msg The message contents of the error
     */
    public static void error(String msg) {
        error(msg, null);
    }

    /**
     * Dispatches an <code>error</code> message with associated throwable
     * to the configured log sinks
     *
     * @param msg The message contents of the error
     */
    public static void error(String msg, Throwable th) {
        logAtLevel(msg, th, ERROR);
    }

    /**
     * Logs a statement to all attached log sinks
     */
    public static void logAtLevel(String msg, Throwable exception, int level) {
        dispatch("", msg, exception, level);
    }

    /**
     * Send a log2 statement to all active log2 sinks,
     * prefixed with the current thread name
     */
    public static void dispatch(String tag, String msg, Throwable ex, int level) {
        if (!enabled) {
            return;
        }

        //Make threaded logging easier to track
        msg = "(Thread: " + Thread.currentThread().getName() + ") " + msg;
        for (int i = 0; i < sinks.size(); ++i) {
            ((LogSink) sinks.elementAt(i)).write(tag, msg, ex, level);
        }
    }

    /**
     * Convert into a friendly string value
     * @param level The level to convert
     * @return The text value for the level
     */
    public static String levelName(int level) {
        switch (level) {
            case ALL:
                return "ALL";
            case TRACE:
                return "TRACE";
            case DEBUG:
                return "DEBUG";
            case INFO:
                return "INFO";
            case WARN:
                return "WARN";
            case ERROR:
                return "ERROR";
            default:
                // Values outside 0 to 5 map to "UNKNOWN" instead of failing.
                return "UNKNOWN";
        }
    }
}
