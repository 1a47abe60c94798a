/*
 * Callbacks for items updated, added or removed in a chat history, each passing the affected items
 * and a completion listener.
 */
package unnamed;

import java.util.List;

public interface RosterListener
{
    public void onRosterUpdated(ChatHistory chatHistory, List<ChatItemModel> items, IntListener completion);

    public void onRosterAdded(ChatHistory chatHistory, List<ChatItemModel> items, IntListener completion);

    public void onRosterRemoved(ChatHistory chatHistory, List<ChatItemModel> items, IntListener completion);
}
