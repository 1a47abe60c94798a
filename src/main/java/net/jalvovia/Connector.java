/*
 * Connects to a host, with or without a port, and returns a Committable.
 */
package net.jalvovia;

import java.io.IOException;

public interface Connector {
    Committable connect(String hostname) throws IOException;
    Committable connect(String hostname, int port) throws IOException;
}
