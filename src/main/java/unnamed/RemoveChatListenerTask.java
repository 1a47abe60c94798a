/*
 * Deferred call posted by ChatManager.detach; when the task queue runs it, it calls detach again
 * to drop the listener.
 */
package unnamed;

class RemoveChatListenerTask implements Runnable {
    final MessageActionListener listener;
    final ChatManager owner;

    RemoveChatListenerTask(ChatManager chatManager, MessageActionListener messageActionListener) {
        owner = chatManager;
        listener = messageActionListener;
    }

    @Override
    public void run() {
        owner.detach(listener);
    }
}
