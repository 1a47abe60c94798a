/*
 * Callback registered through ServerConnection.addListener; it carries no arguments, so the
 * listener must query the connection itself.
 */
package unnamed;

/**
 * Connection listener.
 */
public interface ConnectionListener {
    void onStateChanged();
}
