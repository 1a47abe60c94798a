/*
 * Wraps a DatagramSocket and an optional MulticastSocket. Each is read by its own background
 * thread, which copies every non-empty datagram and passes it to a weakly held PacketListener. One
 * of the bind methods must create the socket before send, sendPacket, localPort or close are used.
 * A listener must be set before traffic flows, because the dispatch methods read listenerRef
 * directly. send reports each call to the listener first, while sendPacket targets the peer stored
 * by connect.
 */
package app.net;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;

import unnamed.Log2;

public class UdpSender{

    private DatagramSocket socket;
    private MulticastSocket multicastSocket;
    private InetAddress  multicastGroup;
    /**
     * Weak reference, so this sender does not keep the listener alive; callbacks stop once it is
     * collected.
     */
    private WeakReference<PacketListener> listenerRef;
    private String TAG =  "UDP SOCKET";
    /**
     * Set by connect and read only by sendPacket.
     */
    private InetSocketAddress peer;

    /**
     * Rejects null. A replacement takes effect for the next dispatched packet from either receive
     * thread.
     */
    public void setListener(PacketListener listener) {
        if(listener == null)
        {
            throw new NullPointerException(getClass().getName()+"add delegate");
        }
        this.listenerRef = new WeakReference<PacketListener>(listener);
    }

    /**
     * On SocketException or UnknownHostException no socket is created and no receive loop starts.
     */
    void bind(String host, int port ) {
        try {
            InetAddress addr = InetAddress.getByName(host);
            this.socket = new  DatagramSocket(port,addr);
            this.startReceiveLoop();
        } catch (SocketException e) {

        }catch (UnknownHostException e) {

        }
    }
    /**
     * Any local address and a system-chosen port, then the receive loop starts.
     */
    void bind(){
        try {
            this.socket = new  DatagramSocket();
            this.startReceiveLoop();
        } catch(SocketException e) {

        }
    }

    public void send(byte[] bytes, String remoteHost, int remotePort, int timeout) throws IOException {
        try {
            // The listener hears about the bytes before the connection check, so onSent fires even
            // when the packet is then dropped.
            dispatchSent(bytes);
            if(this.socket.isConnected()) {
                // a connected socket only sends to the peer it is connected to
                if(this.socket.getInetAddress().getHostAddress().equals(remoteHost) && this.socket.getPort() == remotePort) {

                }else {
                    return;
                }
            }
            InetAddress addr = InetAddress.getByName(remoteHost);
            DatagramPacket datagramPacket = new DatagramPacket(bytes,bytes.length,addr,remotePort);
            this.socket.send(datagramPacket);
            // A positive timeout sets the read timeout for the receive loop's later receive calls;
            // an expiry there is a SocketTimeoutException that the loop logs as an IOException.
            if(timeout > 0) {
                this.socket.setSoTimeout(timeout);
            }
        } catch (UnknownHostException e) {
            Log2.error(e.getMessage());
        }
    }


    /**
     * Runs until the socket is closed; each pass uses a new 1280-byte buffer, so
     * DatagramSocket.receive truncates longer datagrams to 1280 bytes.
     */
    public void startReceiveLoop() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!socket.isClosed()) {

                    byte[] receiveData = new byte[1280];
                    final DatagramPacket receivePacket = new DatagramPacket(receiveData,receiveData.length);
                    try {
                        // waiting for packet
                        socket.receive(receivePacket);
                        // Copies exactly the received length from the packet's offset, so
                        // listeners get an array sized to the datagram.
                        byte[] newdata = new byte[receivePacket.getLength()];
                        System.arraycopy(receivePacket.getData(),receivePacket.getOffset(),newdata,0,receivePacket.getLength());
                        if(newdata.length > 0){
                            dispatchReceived(newdata,receivePacket.getAddress().getHostAddress(),receivePacket.getPort());

                        }
                    } catch (IOException e) {
                        // Errors are logged and the loop continues; after close() the pending
                        // receive throws and the isClosed check ends the loop.
                        Log2.log(TAG,"udp socket IO exception "+e);
                    }
                }
            }
        }).start();
    }

    private void dispatchReceived(byte[] bytes, String address, int port) {
        PacketListener listener = this.listenerRef.get();
        if(listener != null) listener.onReceived(this,bytes,address,port);
    }

    private void dispatchSent(byte[] bytes) {
        PacketListener listener = this.listenerRef.get();
       if(listener != null) listener.onSent(this,bytes);
    }

    /**
     * Returns an empty string instead of throwing when no socket was created.
     */
    public String localAddress(){
        try {
            return this.socket.getLocalAddress().getHostAddress();
        }catch (NullPointerException e){
            return "";
        }
    }

    /**
     * Unlike localAddress, this throws NullPointerException when no socket was bound.
     */
    public int localPort(){
        return this.socket.getLocalPort();
    }

    public void close() {
        this.socket.close();
    }

    public void connect(String host,int port) throws UnknownHostException {
        // Resolves the host here, so an unknown host throws from connect, not from sendPacket.
        InetAddress addr = InetAddress.getByName(host);
        // the peer is kept, not connected to: DatagramSocket.connect waits for the receive loop's pending receive()
        this.peer = new InetSocketAddress(addr,port);
    }

    /**
     * Sends to the peer stored by connect and skips the onSent callback that send makes.
     */
    public void sendPacket(byte[] data) throws IOException{
        DatagramPacket packet = new DatagramPacket(data,data.length,peer);
        this.socket.send(packet);
    }

    /**
     * Opens a separate MulticastSocket on port and joins host's group. Its loop feeds the same
     * listener as the unicast loop, so onReceived can run on two threads. If setup fails, no
     * multicast loop starts.
     */
    void joinMulticast(String host,int port){
        try {
            multicastSocket = new MulticastSocket(port);
            multicastGroup = InetAddress.getByName(host);
            multicastSocket.joinGroup(multicastGroup);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!multicastSocket.isClosed()) {

                        byte[] receiveData = new byte[1280];
                        final DatagramPacket receivePacket = new DatagramPacket(receiveData,receiveData.length);
                        try {
                            Log2.log("multi cast running");
                            // waiting for packet
                            multicastSocket.receive(receivePacket);
                            byte[] newdata = new byte[receivePacket.getLength()];
                            System.arraycopy(receivePacket.getData(),receivePacket.getOffset(),newdata,0,receivePacket.getLength());
                            if(newdata.length > 0){
                                dispatchReceived(newdata,receivePacket.getAddress().getHostAddress(),receivePacket.getPort());

                            }
                        } catch (IOException e) {
                            Log2.log(TAG,"multicast socket IO exception "+e);
                        }
                    }
                }
            }).start();
        }catch (IOException e){

        }
    }

    /**
     * Needs joinMulticast to have created the socket. Returns at once if it is already closed;
     * otherwise it leaves the group and closes, which also ends the multicast loop.
     */
    void leaveMulticast(){
        if(multicastSocket.isClosed())
        {
            return;
        }
        try {
            multicastSocket.leaveGroup(multicastGroup);
        }catch (IOException e) {
            e.printStackTrace();
        }
        multicastSocket.close();

    }

}
