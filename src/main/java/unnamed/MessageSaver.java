/*
 * Persists one chat item for a pair of local and remote JIDs.
 */
package unnamed;

public interface MessageSaver
{
	public void save(ChatItemModel chatItem, String localJid, String remoteJid);
}
