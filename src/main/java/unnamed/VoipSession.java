package unnamed;

import java.util.List;

import unnamed.Network.UdpSender;

public interface VoipSession {

	void connect(UdpSender socket, String remoteAddr, int remotePort);

	void setContacts(List<ContactPackets.IceCandidate> contacts);

	void onSessionError();
}
