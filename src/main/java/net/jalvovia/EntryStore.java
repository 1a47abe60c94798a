/*
 * Resource holding named string entries that can be added, removed and counted.
 */
package net.jalvovia;

import java.io.IOException;

public interface EntryStore extends Resource {
    public void putEntry(String name, String value) throws IOException;
    public void removeEntry(String name) throws IOException;
    public int size() throws IOException;
}
