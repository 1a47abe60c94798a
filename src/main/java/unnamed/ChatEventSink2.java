/*
 * Callbacks for avatar image changes, online state changes and loaded chat media.
 */
package unnamed;

import sasl.Jid;

public interface ChatEventSink2
{
	public void onAvatarChanged(Jid jid, String avatarType, byte[] image);
	public void onOnlineChanged(Jid from, boolean online);
	public void onMediaLoaded(ChatSession chat, int wallpaperFileId, int state, Account2 account);
}
