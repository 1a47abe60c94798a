package files;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jalvovia.Committable;

// A file opened through net.jalvovia.Connector.connect("file:...", 3).
public interface FileHandle extends Committable {
    boolean exists() throws IOException;

    void create() throws IOException;

    void delete() throws IOException;

    InputStream openInputStream() throws IOException;

    OutputStream openOutputStream() throws IOException;
    OutputStream openAppendStream(long offset) throws IOException;

    void close() throws IOException;
}
