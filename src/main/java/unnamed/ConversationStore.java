/*
 * Store of conversations as Account2 entries, listable in full, by type, as groups or as pending.
 * It finds, opens and saves MutableAccount sessions, and supports a reload and a change listener.
 */
package unnamed;

import java.util.List;

public interface ConversationStore {

	void registerListener(AccountListener listener);

	List<Account2> getConversations();

	List<Account2> getConversationsByType(int type);

	List<Account2> getGroupConversations();

	List<Account2> getPendingConversations();

	void saveSession(MutableAccount account);

	void reload();

	MutableAccount findSession(Account2 session);

	MutableAccount openSession(Account2 session);

}
