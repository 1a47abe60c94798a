package unnamed;

import java.util.List;

public interface VoipManagerListener {

	void onContactsChanged(List<ContactPackets.IceCandidate> contacts);
	void onCallFailed();
	void onCallReset();
	void onKeepAliveLost();

}
