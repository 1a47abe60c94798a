/*
 * Stores, loads and removes avatar image bytes by JID and version.
 */
package unnamed;

import sasl.Jid;

public interface AvatarStore
{
	public void removeAvatar(Jid jid);

	public byte[] loadAvatar(String jid, String version);

	void save(String jid, String version, byte[] file);
}
