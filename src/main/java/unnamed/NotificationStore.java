/*
 * Accepts a chat item to save under a contact address and file id.
 */
package unnamed;

public interface NotificationStore {
    void save(ChatItemModel item, String jid, String fileId);
}
