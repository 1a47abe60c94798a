/*
 * Saves chat items and loads the item for a message, keyed by account and contact ids.
 */
package unnamed;

public interface MessageStore {

  void save(ChatItemModel message, String accountId, String contactId);

  ChatItemModel loadMessage(Message message, String accountId, String contactId);
}
