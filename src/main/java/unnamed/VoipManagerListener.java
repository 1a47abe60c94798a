/*
 * Callbacks from VoipManager for candidates, call failure, connection reset and keep-alive loss.
 */
package unnamed;

import java.util.List;

public interface VoipManagerListener {

	void onContactsChanged(List<app.xmpp.IceCandidate> contacts);
	void onCallFailed();
	void onCallReset();
	void onKeepAliveLost();

}
