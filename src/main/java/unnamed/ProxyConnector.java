package unnamed;

import java.net.Socket;

public interface ProxyConnector {
    public void connect(String host, int data, int port);

    public void connect(Socket s, String httpMessage);
}
