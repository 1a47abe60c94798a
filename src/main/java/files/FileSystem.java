package files;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import util.Comparator2;

// The app's file helper service (registered as FileSystem, served by app.services.ZipProvider).
public interface FileSystem {
    String getDirectoryPath(String path);

    String getFilePrefix(String path);

    Enumeration listFiles(String directoryUrl, Comparator2 order) throws IOException;

    void createDirectory(String directoryUrl) throws IOException;

    String resolve(String path, String child) throws IOException;

    File createFile(String directory, String name, String suffix) throws IOException;

    File createFile(String name, String suffix);

    String writeFile(String path, byte[] data) throws IOException;

    String resolvePath(String uri) throws IOException;

    String getDisplayName(String path);

    boolean isStorageWritable();

    boolean isStorageAvailable();

    File getFileFor(String mimeType);

    boolean hasSpaceFor(long size, File target);

    String getPath(Uri uri);

    String getFileName(String path);

    String getExtension(String fileName);

    String getMimeType(String extension);

    String getDataDirectory();

    String getDirectory();
}
