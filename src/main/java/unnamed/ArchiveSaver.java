package unnamed;

public interface ArchiveSaver {
    public void save(ChatItemModel message, String destination, String mimeType);
}
