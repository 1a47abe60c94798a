/*
 * Operations a chat session layer exposes: contact resolution, posting text with message ids,
 * listener registration, and account and store access.
 */
package unnamed;

import app.xmpp.Packet;
import sasl.Jid;
import java.util.List;

public interface ChatSessionService
{
	Packet resolveContact(Jid jid);

	void postMessages(Jid jid, String text, List<String> messageIds);

	void registerListener(ItemListener listener);

	void unregisterListener(ItemListener listener);

	Account2 getCurrentAccount();

	Contact openSession(Jid jid);

	ImageStore getConnection();

	RmsContactStore getFileStore();
}
