/*
 * Contract for a server connection that callers connect, poll for state and status, and observe
 * through ConnectionListener callbacks.
 */
package unnamed;

/**
 * Server connection.
 */
public interface ServerConnection {
    void addListener(ConnectionListener listener);

    int getPort();

    StatusMessage getStatus();

    void connect();

    boolean isConnected();
}
