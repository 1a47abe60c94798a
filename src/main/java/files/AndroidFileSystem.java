package files;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import unnamed.ShellSort;
import util.Comparator2;

// The FileSystem service on the app's own directories.
public class AndroidFileSystem implements FileSystem {
    private final Context context;

    public AndroidFileSystem(Context context) {
        this.context = context.getApplicationContext();
    }

    private static String stripScheme(String url) {
        if (url.startsWith("file://")) {
            return url.substring(7);
        }
        if (url.startsWith("file:")) {
            return url.substring(5);
        }
        return url;
    }

    @Override
    public String getDirectoryPath(String path) {
        path = stripScheme(path);
        return path.substring(0, path.lastIndexOf('/') + 1);
    }

    @Override
    public String getFilePrefix(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @Override
    public Enumeration listFiles(String directoryUrl, Comparator2 order) throws IOException {
        File[] files = new File(stripScheme(directoryUrl)).listFiles();
        if (files == null) {
            throw new IOException("cannot list " + directoryUrl);
        }
        FileInfo[] infos = new FileInfo[files.length];
        for (int i = 0; i < files.length; i++) {
            infos[i] = new FileInfo();
            infos[i].name = files[i].getName();
            infos[i].path = files[i].getAbsolutePath();
            infos[i].size = files[i].length();
            infos[i].lastModified = files[i].lastModified();
        }
        if (order != null) {
            ShellSort.shellSort(infos, order);
        }
        Vector result = new Vector();
        for (FileInfo info : infos) {
            result.addElement(info);
        }
        return result.elements();
    }

    @Override
    public void createDirectory(String directoryUrl) throws IOException {
        File dir = new File(stripScheme(directoryUrl));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + directoryUrl);
        }
    }

    // Appends child to path; a path ending in '/' is a directory and is created.
    @Override
    public String resolve(String path, String child) throws IOException {
        path = path.length() == 0 ? getDirectory() : path; // no base: the app's own directory
        String result = path.endsWith("/") && child.startsWith("/") ? path + child.substring(1)
                : (path.endsWith("/") || child.startsWith("/") ? path + child : path + "/" + child);
        if (result.endsWith("/")) {
            createDirectory(result);
        }
        return result;
    }

    @Override
    public File createFile(String directory, String name, String suffix) throws IOException {
        createDirectory(directory);
        return File.createTempFile(name, suffix, new File(stripScheme(directory)));
    }

    // A new file in the cache directory.
    @Override
    public File createFile(String name, String suffix) {
        try {
            return File.createTempFile(name, suffix, context.getCacheDir());
        } catch (IOException e) {
            return new File(context.getCacheDir(), name + suffix);
        }
    }

    @Override
    public String writeFile(String path, byte[] data) throws IOException {
        OutputStream out = new FileOutputStream(stripScheme(path));
        try {
            out.write(data);
        } finally {
            out.close();
        }
        return path;
    }

    // The local path of a file or content URI; content is copied into the app's file directory.
    @Override
    public String resolvePath(String uri) throws IOException {
        Uri parsed = Uri.parse(uri);
        if (parsed.getScheme() == null || "file".equals(parsed.getScheme())) {
            return parsed.getPath();
        }
        String name = getFileName(getDisplayName(uri));
        if (name.length() == 0 || name.equals(".") || name.equals("..")) {
            throw new IOException("invalid name for " + uri);
        }
        File target = new File(getDirectory(), name);
        InputStream in = context.getContentResolver().openInputStream(parsed);
        if (in == null) {
            throw new IOException("cannot open " + uri);
        }
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
        return target.getAbsolutePath();
    }

    @Override
    public String getDisplayName(String path) {
        Uri uri = Uri.parse(path);
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        return cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
            return uri.getLastPathSegment();
        }
        return getFileName(stripScheme(path));
    }

    @Override
    public boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // storage can at least be read (a received file can be opened)
    @Override
    public boolean isStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    // the directory a received file of this MIME type is downloaded to
    @Override
    public File getFileFor(String mimeType) {
        return new File(getDirectory());
    }

    @Override
    public boolean hasSpaceFor(long size, File target) {
        File dir = target.isDirectory() ? target : target.getParentFile();
        return dir != null && dir.getUsableSpace() > size;
    }

    @Override
    public String getPath(Uri uri) {
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try {
            return resolvePath(uri.toString());
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public String getFileName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    // The extension without the dot, or "" when there is none.
    @Override
    public String getExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase();
    }

    @Override
    public String getMimeType(String extension) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type != null ? type : "application/octet-stream";
    }

    // The directory of the app's own received and shared files (deleted with their chat).
    @Override
    public String getDataDirectory() {
        return getDirectory();
    }

    @Override
    public String getDirectory() {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
