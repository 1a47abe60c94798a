package app.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Map;

import unnamed.Log2;
import unnamed.ProxyConnector;

/**
 * The local SOCKS5 listener (XEP-0065 direct connections): a peer connects, names the session key as the
 * destination address, and the socket goes to the transfer registered under that key.
 */
public class ProxyRegistry extends Socks5Base {

    private static ProxyRegistry instance;

    // each transfer listens on its own port, for the keys it registered
    private final Map<ProxyConnector, Set<String>> connectors = new HashMap<ProxyConnector, Set<String>>();
    private final Map<ProxyConnector, ServerSocket> listeners = new HashMap<ProxyConnector, ServerSocket>();

    public static synchronized ProxyRegistry getInstance() {
        if (instance == null) {
            instance = new ProxyRegistry();
        }
        return instance;
    }

    public synchronized void register(ProxyConnector connector, String key) {
        Set<String> keys = connectors.get(connector);
        if (keys == null) {
            keys = new HashSet<String>();
            connectors.put(connector, keys);
        }
        keys.add(key);
        try {
            ServerSocket serverSocket = listeners.get(connector);
            if (serverSocket == null || serverSocket.isClosed()) {
                serverSocket = new ServerSocket(0);
                listeners.put(connector, serverSocket);
                startAcceptLoop(serverSocket, connector);
            }
            connector.connect(serverSocket.getInetAddress().getHostAddress(), serverSocket.getLocalPort(), serverSocket.getLocalPort());
        } catch (IOException e) {
            Log2.log("ProxyRegistry", "cannot listen for direct connections " + e);
        }
    }

    public synchronized void unregister(ProxyConnector connector, String key) {
        Set<String> keys = connectors.get(connector);
        if (keys != null) {
            keys.remove(key);
        }
        if ((keys == null || keys.isEmpty()) && listeners.containsKey(connector)) {
            connectors.remove(connector);
            try {
                listeners.remove(connector).close();
            } catch (IOException ignored) {
            }
        }
    }

    private void startAcceptLoop(final ServerSocket server, final ProxyConnector connector) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                accept(socket, connector);
                            }
                        }).start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }).start();
    }

    private void accept(Socket socket, ProxyConnector connector) {
        try {
            socket.setSoTimeout(timeoutMillis);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // greeting: version, methods; answer "no authentication"
            if (in.readByte() != version) {
                socket.close();
                return;
            }
            byte[] methods = new byte[in.readUnsignedByte()];
            in.readFully(methods);
            out.write(new byte[]{version, 0});
            out.flush();
            // request: version, command, reserved, address type, the key as a domain name, port
            byte[] head = new byte[4];
            in.readFully(head);
            if (head[0] != version || head[1] != command || head[3] != addressTypeDomain) {
                socket.close();
                return;
            }
            int length = in.readUnsignedByte();
            byte[] address = new byte[length];
            in.readFully(address);
            byte[] requestPort = new byte[2];
            in.readFully(requestPort);
            String key = new String(address, "US-ASCII");
            boolean registered;
            synchronized (this) {
                registered = connectors.containsKey(connector) && connectors.get(connector).contains(key);
            }
            if (!registered) {
                socket.close();
                return;
            }
            out.write(new byte[]{version, replySucceeded, reserved, addressTypeDomain, (byte) length});
            out.write(address);
            out.write(requestPort);
            out.flush();
            socket.setSoTimeout(0);
            connector.connect(socket, key);
        } catch (IOException e) {
            Log2.log("ProxyRegistry", "direct connection failed " + e);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
