/*
 * Sends a byte body to a Url, reporting byte counts to a listener, and returns a StreamResource.
 */
package net.jalvovia;

import java.io.IOException;

public interface Sender {
    public StreamResource send(Url requestUrl, byte[] body, ByteCountListener listener) throws IOException;
}
