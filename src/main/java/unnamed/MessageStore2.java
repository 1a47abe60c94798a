/*
 * Contract for per-history message storage: lookup by id, counting, listing all, recent or pending
 * messages, bulk saving under a history id, removal, and last sync time.
 */
package unnamed;

import java.util.Iterator;
import java.util.List;

public interface MessageStore2 {
    ChatItemModel getMessage(ChatHistory chatHistory, String messageId);
    int countMessages(ChatHistory chatHistory);
    List<ChatItemModel> getMessages(ChatHistory chatHistory);
    void removeMessage(String messageId);
    void saveMessages(Iterator<ChatItemModel> messageIterator, String historyId);
    List<ChatItemModel> getRecentMessages(ChatHistory chatHistory, int count);
    List<ChatItemModel> getPendingMessages(ChatHistory chatHistory);
    long getLastSyncTime(String Id);
}
