package connection;

import android.os.Build;

import net.jalvovia.ByteCountListener;
import net.jalvovia.CountingInputStream;
import net.jalvovia.CountingOutputStream;
import net.jalvovia.Sender;
import net.jalvovia.StreamResource;
import net.jalvovia.Url;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The HTTP transport (registered as Sender, used through RequestFactory): a socket to the URL's host and port,
 * TLS for https, its bytes counted by the listener.
 */
public class SocketSender implements Sender {
    @Override
    public StreamResource send(Url requestUrl, byte[] body, final ByteCountListener listener) throws IOException {
        final Socket socket = requestUrl.isSecure()
                ? openSecureSocket(requestUrl)
                : new Socket(requestUrl.getHost(), requestUrl.getPort());
        return new StreamResource() {
            @Override
            public InputStream openStream() throws IOException {
                return listener == null ? socket.getInputStream() : new CountingInputStream(socket.getInputStream(), listener);
            }

            @Override
            public OutputStream openOutputStream() throws IOException {
                return listener == null ? socket.getOutputStream() : new CountingOutputStream(socket.getOutputStream(), listener);
            }

            @Override
            public void commit() throws IOException {
                socket.close();
            }
        };
    }

    private static Socket openSecureSocket(Url requestUrl) throws IOException {
        SSLSocket sslSocket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(requestUrl.getHost(), requestUrl.getPort());
        if (Build.VERSION.SDK_INT >= 24) {
            SSLParameters params = sslSocket.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            sslSocket.setSSLParameters(params);
        } else if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(requestUrl.getHost(), sslSocket.getSession())) {
            sslSocket.close();
            throw new SSLPeerUnverifiedException("certificate does not match " + requestUrl.getHost());
        }
        return sslSocket;
    }
}
