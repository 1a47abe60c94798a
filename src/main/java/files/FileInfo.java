package files;

// One directory entry as listed by FileSystem.listFiles.
public class FileInfo {
    public String name;
    public String path;
    public long size;
    public long lastModified;
}
