/*
 * Declares one commit step that can fail with an IOException.
 */
package net.jalvovia;

import java.io.IOException;

public interface Committable {
    public void commit() throws IOException;
}
