/*
 * Supplies an input stream on request; opening may fail with an IOException.
 */
package net.jalvovia;

import java.io.IOException;
import java.io.InputStream;

public interface InputSource {
    public InputStream openStream() throws IOException;
}
