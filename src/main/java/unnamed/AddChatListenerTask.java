/*
 * Deferred call that, when the task queue runs it, registers a listener with its ChatManager.
 */
package unnamed;

class AddChatListenerTask implements Runnable
{
	final ChatManager owner;
	final MessageActionListener listener;

	AddChatListenerTask(ChatManager owner, MessageActionListener listener)
	{
		this.owner = owner;
		this.listener = listener;
	}

	@Override
	public void run()
	{
		owner.attach(listener);
	}
}
