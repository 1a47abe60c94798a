/*
 * Opens a TCP connection to a SOCKS5 proxy, negotiates no authentication, then sends a connect
 * request whose destination is the key as a domain name with port 0. The reply is accepted only if
 * it equals the request with its second byte set to 0. On a bad greeting or a mismatched reply the
 * socket is closed and null is returned. A connect or read timeout also returns null, while other
 * I/O errors propagate to the caller.
 */
package app.net;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import app.ui.helpers.ByteUtils2;
import unnamed.Log2;

public class Socks5Client extends  Socks5Base{

    public Socket connect(String host, int port, final String key) throws IOException {
        InetSocketAddress socketAddress = new InetSocketAddress(host,port);
        Socket connectedSocket = new Socket();

        try {
            connectedSocket.connect(socketAddress,5000);
            DataOutputStream out = new DataOutputStream(connectedSocket.getOutputStream());
            DataInputStream in = new DataInputStream(connectedSocket.getInputStream());

            // Greeting: version 5, one method offered, method 0 for no authentication.
            byte[] auth = new byte[]{0x05, 0x01, 0x00};
            out.write(auth);
            out.flush();
            Log2.log("File transfer","request auth: "+ByteUtils2.bytesToHex(auth));
            byte[] buffer = new byte[2];
            in.readFully(buffer);
            Log2.log("File transfer","response auth: "+ByteUtils2.bytesToHex(buffer));

            // The proxy must answer with version 5 and method 0; anything else closes the socket
            // and falls through to return null.
            if ((buffer[0] != 0x05) || (buffer[1] != 0x00)) {
                connectedSocket.close();
            }else {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                stream.write(this.version);
                stream.write(this.command);
                stream.write(this.reserved);
                stream.write(this.addressTypeDomain);

                // Domain field: one length byte holding the low 8 bits of key.length(), then the
                // key bytes, then the two zero port bytes.
                stream.write(((byte) key.length()) );
                stream.write(ByteUtils2.stringToBytes(key));
                stream.write(this.port);

                out.write(stream.toByteArray());
                out.flush();

                Log2.log("File Transfer","client socket request: "+ByteUtils2.bytesToHex(stream.toByteArray()));

                // Reads exactly as many bytes as the request had; readFully blocks until they
                // arrive or throws EOFException if the stream ends first.
                byte[] response  = new byte[stream.toByteArray().length];
                in.readFully(response);
                Log2.log("File transfer","client socket got response: "+ByteUtils2.bytesToHex(response));
                byte[] res = stream.toByteArray();
                // The expected reply is the request with byte 1 changed from the command 1 to 0,
                // the succeeded code; e.g. 05 01 00 03 ... must come back as 05 00 00 03 ... with
                // the same domain and port.
                res[1] = (byte) (0 & (byte)0xFF);
                if (Arrays.equals(response,res)) {
                    return connectedSocket;
                }else {
                    connectedSocket.close();
                }
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
        }

        return null;
    }
}
