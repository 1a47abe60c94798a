/*
 * Receives a connected UDP path to the peer, gathered candidates and session errors; VoipManager
 * implements it.
 */
package unnamed;

import java.util.List;

import app.net.UdpSender;

public interface VoipSession {

	void connect(UdpSender socket, String remoteAddr, int remotePort);

	void setContacts(List<app.xmpp.IceCandidate> contacts);

	void onSessionError();
}
