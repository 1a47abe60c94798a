/*
 * Accepts a chat item to save, along with its destination resource and content type.
 */
package unnamed;

public interface NotificationSink {
    void save(ChatItemModel item,String resourceDest,String contentType);
}
