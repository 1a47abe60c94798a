package files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jalvovia.Committable;
import net.jalvovia.Connector;

// The storage Connector (app.services.StorageProvider): opens "file:" URLs and plain paths as FileHandles.
public class FileConnector implements Connector {

    @Override
    public Committable connect(String url) throws IOException {
        return new LocalFile(url);
    }

    // The mode (1 read, 2 write, 3 read/write) does not restrict a local file.
    @Override
    public Committable connect(String url, int mode) throws IOException {
        return new LocalFile(url);
    }

    private static class LocalFile implements FileHandle {
        private final File file;
        private OutputStream out;
        private InputStream in;

        LocalFile(String url) {
            if (url.startsWith("file://")) {
                url = url.substring(7);
            } else if (url.startsWith("file:")) {
                url = url.substring(5);
            }
            file = new File(url);
        }

        @Override
        public boolean exists() {
            return file.exists();
        }

        @Override
        public void create() throws IOException {
            if (!file.createNewFile()) {
                throw new IOException(file + " already exists");
            }
        }

        @Override
        public void delete() throws IOException {
            if (!file.delete()) {
                throw new IOException("cannot delete " + file);
            }
        }

        @Override
        public InputStream openInputStream() throws IOException {
            in = new FileInputStream(file);
            return in;
        }

        @Override
        public OutputStream openOutputStream() throws IOException {
            out = new FileOutputStream(file);
            return out;
        }

        // continues the file at the given offset (its current length for a resumed download)
        @Override
        public OutputStream openAppendStream(long offset) throws IOException {
            java.io.RandomAccessFile raf = new java.io.RandomAccessFile(file, "rw");
            raf.setLength(offset);
            raf.close();
            out = new FileOutputStream(file, true);
            return out;
        }

        @Override
        public void commit() throws IOException {
            if (out != null) {
                out.flush();
            }
        }

        @Override
        public void close() throws IOException {
            if (out != null) {
                out.close();
                out = null;
            }
            if (in != null) {
                in.close();
                in = null;
            }
        }
    }
}
