package unnamed;

public interface ContactExporter {
    public void save(ChatItemModel message, String destination, String mimeType);
}
