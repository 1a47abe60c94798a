/*
 * Callbacks UdpSender fires on each send call and each received datagram.
 */
package app.net;

public interface PacketListener {

    void onSent(UdpSender sockets, byte[] data);

    void onReceived(UdpSender sockets, byte[] data, String address, int port);
}
