/*
 * Persists one chat item for a sender and a recipient.
 */
package unnamed;

public abstract interface MessageWriter
{
	public abstract void save(ChatItemModel chatEntry, String from, String to);
}
