/*
 * Callbacks for changes to a list of ChatSession items: single add, change and remove, plus
 * whole-list load and clear.
 */
package unnamed;

public interface MessageActionListener {
    void onMessageAdded(ChatSession data);
    void onMessageChanged(ChatSession data);
    void onLoaded();
    void onMessageRemoved(ChatSession data);
    void onCleared();
}
