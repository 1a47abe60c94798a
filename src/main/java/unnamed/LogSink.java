package unnamed;

/**
 * Declares a uniform interface used by all sinks available
 * to subsystem of the log2 framework.
 */
public interface LogSink {

    /**
     * Writes the specified stacktrace
     * and message to log storage.
     */
    public void write(String code, String msg, Throwable th, int level);

    /**
     * @return The minimum level accepted by the sink
     */
    public int getLevel();

    /**
     * @param level The minimum level accepted by the sink
     */
    public void setLevel(int level);
}
