/*
 * Committable source that opens an output stream for writing.
 */
package net.jalvovia;

import java.io.IOException;
import java.io.OutputStream;

public interface OutputSource extends Committable {
    public OutputStream openOutputStream() throws IOException;
}
