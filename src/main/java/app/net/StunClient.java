/*
 * Sends one STUN Binding Request over a UdpSender and turns the reply into the public address and
 * port the server saw. start binds the socket, registers this object as its packet listener and
 * sends a 20-byte request. onSent arms a 5-second timer. onReceived checks the cookie and
 * transaction id, cancels the timer, walks the attributes for MAPPED-ADDRESS and
 * XOR-MAPPED-ADDRESS and reports a map to the MapEventListener. On a reported mapping or a
 * timeout, the socket's packet callbacks are handed to that listener, so the listener must also
 * implement PacketListener.
 */
package app.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import app.ui.helpers.ByteUtils2;
import util.StringUtils;
import unnamed.Log2;

public class StunClient implements PacketListener {

    /**
     * Set by start and read by onReceived for the local address and port and by onTimeout to swap
     * listeners.
     */
    UdpSender socket;


    /**
     * Holds MAGIC_COOKIE after start; it is both the expected cookie in replies and the XOR mask
     * for the mapped address and port.
     */
    private byte[] attributes;
    private byte[] transactionId;
    /**
     * Created in onSent for each sent packet and cancelled once a reply passes the id check.
     */
    private Timer timeoutTimer;
    private WeakReference<MapEventListener> listenerRef;
    /**
     * Destination of the Binding Request; the local socket is bound to the stunServer argument
     * instead.
     */
    private String  bindAddress;
    private int bindPort;

    public StunClient(String  address,int port){
        this.bindAddress = address;
        this.bindPort = port;
    }
    public void start(UdpSender udpSocket,MapEventListener listener,String stunServer){
        // Binds to the host named by stunServer with port 0, so the system picks the local port;
        // UdpSender swallows a bind failure.
        udpSocket.bind(stunServer,0);
        // This must come before send: send calls dispatchSent first, and that reaches onSent,
        // which arms the timeout.
        udpSocket.setListener(this);
        this.socket = udpSocket;
        // Only a weak reference is kept, so the caller has to hold the listener until a result
        // arrives.
        this.listenerRef = new WeakReference<MapEventListener>(listener);
        this.attributes = NatPmpProtocol.MAGIC_COOKIE;
        // A fresh id for each start; onReceived accepts only replies carrying this id after the
        // cookie.
        this.transactionId = randomBytes(12);
        try {

            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // Type 0x0001 with a zero length field: the request has no attributes, so the packet
            // is exactly 2 + 2 + 4 + 12 = 20 bytes.
            byte[] key = new byte[]{0x00,0x01};
            byte[] length = new byte[2];
            data.write(key);
            data.write(length);
            data.write(attributes);
            data.write(transactionId);

            byte[] d =  data.toByteArray();
            Log2.log("STUN Binding Request : " + StringUtils.fromBytes(d));
            UdpSender udpSender1 = udpSocket;

            // Timeout -1 leaves the socket's read timeout as it is, since send sets it only for
            // positive values.
            udpSender1.send(d,bindAddress,bindPort,-1);
        } catch (IOException e) {
            Log2.log("StunClient","Can't send binding request "+e );
        }

    }


    private byte[] randomBytes(int num) {
        byte[] data = new byte[num];
        new Random().nextBytes(data);
        return data;
    }


    /**
     * Masking with 0xff keeps bytes above 127 from printing as negative numbers; e.g. (byte) 0xC0
     * prints as 192.
     */
    private String formatAddress(byte[] bytes) {
        return String.format("%d.%d.%d.%d",0xff &bytes[0],0xff & bytes[1],0xff & bytes[2],0xff&bytes[3]);
    }

    /**
     * Decimal text of the port bytes as decoded by ByteUtils2.bytesToInt.
     */
    private String portToString(byte[] prt) {
        String port = String.valueOf(ByteUtils2.bytesToInt(prt));
        return port;
    }


    @Override
    public void onReceived(UdpSender socket, byte[] data, String remoteHost, int remotePort) {
        Log2.log("STUN didreceivedata "+StringUtils.fromBytes(data));
        // Anything shorter than the 20-byte header is only logged; the timer keeps running, so a
        // timeout can still follow.
        if (data.length < 20) {
            Log2.error("STUN didReceiveData. Length too short (not a STUN response). Please repeat request");
        }else {

            try {

                // Bytes 4 to 19 of a valid reply are the 4-byte cookie followed by the 12-byte id
                // sent in start, compared here in one step.
                ByteArrayOutputStream dat = new ByteArrayOutputStream();
                dat.write(this.attributes);
                dat.write(this.transactionId);
                byte[] responseTransactionId = dat.toByteArray();


                byte[] hexCookie = new byte[16];
                System.arraycopy(data,4,hexCookie,0,16);
                if (!Arrays.equals(hexCookie, responseTransactionId)) {
                    Log2.error("STUN magic cookie and/or transaction id check failed. Please repeat request");
                } else {

                    // The timer is cancelled only after the id matches, so stray datagrams do not
                    // stop the timeout; purge drops the cancelled task.
                    if(this.timeoutTimer != null)
                    {
                        this.timeoutTimer.cancel();
                        this.timeoutTimer.purge();
                        this.timeoutTimer = null;
                    }


                    // Only type 0x0101 is accepted. Because the timer is already cancelled, any
                    // other type leads to neither onMapped nor onMapTimeout.
                    byte[] messageType = new byte[]{0x01,0x01};
                    byte[] mt = new byte[2];
                    System.arraycopy(data,0,mt,0,2);
                    boolean isValidResponse =  Arrays.equals(mt,messageType);
                    if (!isValidResponse) {
                        Log2.error("STUN a non-success STUN response received. Please repeat request");
                    }else {
                        byte[] messageLength = new byte[2];
                        System.arraycopy(data,2,messageLength,0,2);
                        // The body length counts the attribute bytes after the 20-byte header, so
                        // the loop runs from offset 20 to bodyLength + 20.
                        int bodyLength = ByteUtils2.bytesToInt(messageLength);
                        Log2.log("STUN response Body Length "+String.valueOf(bodyLength));

                        byte[] mPort = null;
                        byte[] mAddress = null;
                        byte[] xPort = null;
                        byte[] xAddress = null;

                        // Values are copied at fixed offsets, so the datagram must hold every byte
                        // that the body and attribute lengths claim.
                        for (int i = 20; i < (bodyLength + 20); ) {
                            byte[] arttype = new byte[2];
                            System.arraycopy(data,i,arttype,0,2);

                            //MAPPED ADDRESS
                            byte[] mapped_address = new byte[]{0x00,0x01};
                            if (Arrays.equals(arttype, mapped_address)) {
                                byte[] mappedPort = new byte[2];
                                byte[] mappedAddress = new byte[4];
                                // Skips the 4-byte attribute type and length and two more value
                                // bytes, so the port starts at i + 6 and a 4-byte address at i +
                                // 8; only IPv4-sized addresses are read.
                                int start = i + 2 + 2 + 1 + 1;

                                System.arraycopy(data, start, mappedPort, 0, 2);
                                System.arraycopy(data, start + 2, mappedAddress, 0, 4);

                                mPort = mappedPort;
                                mAddress = mappedAddress;
                            }



                            // XOR-MAPPED ADDRESS
                            byte[] xorMapped = new byte[]{(byte) 0x80, 0x20};
                            // Both 0x8020 and the older 0x0020 type are parsed as
                            // XOR-MAPPED-ADDRESS with the same layout.
                            byte[] xorMapped_old = new byte[]{0x00, 0x20};

                            if (Arrays.equals(arttype, xorMapped) || Arrays.equals(arttype, xorMapped_old)) {
                                byte[] xport = new byte[2];
                                byte[] xaddress = new byte[4];
                                int start = i + 2 + 2 + 1 + 1;
                                System.arraycopy(data,start,xport,0,2);
                                System.arraycopy(data,start + 2,xaddress,0,4);

                                xPort = xport;
                                xAddress = xaddress;

                            }


                            // Steps over the 2-byte type and 2-byte length, then the padded value;
                            // e.g. length 12 moves i by 16, and length 5 is rounded up to 8 and
                            // moves i by 12.
                            i += 2;
                            byte[] length = new byte[2];
                            System.arraycopy(data,i,length,0,2);
                            int size = ByteUtils2.bytesToInt(length);

                            // attribute values are padded to a multiple of 4 bytes
                            if (size % 4 > 0) {
                                size += 4 - (size % 4);
                            }
                            i += 2;
                            i += size;
                        }


                        String stunAddress = null;
                        String stunPort = null;

                        // When both attributes are present, the XOR-mapped values below overwrite
                        // these, so XOR-MAPPED-ADDRESS takes precedence.
                        if(mAddress != null ) {

                            // MAPPED ADDRESS
                            stunAddress = formatAddress(mAddress);
                            stunPort = portToString(mPort);

                            Log2.log("MAPPED-ADDRESS : "+StringUtils.fromBytes(mAddress));
                            Log2.log("mport :"+ StringUtils.fromBytes(mPort));
                        }else {
                            Log2.log("STUN No MAPPED-ADDRESS found");
                        }



                        if (xAddress != null) {

                            Log2.log("Address :"+StringUtils.fromBytes(xAddress));
                             // The address is XORed with the whole 4-byte cookie held in
                             // attributes, through ByteUtils2's long conversions, before it is
                             // formatted.
                             byte[] xorAddress = ByteUtils2.longToBytes(ByteUtils2.bytesToLong(xAddress) ^ ByteUtils2.bytesToLong(this.attributes));


                            stunAddress = formatAddress(xorAddress);

                            Log2.log("Port : "+StringUtils.fromBytes(xPort));

                            int xPor = ByteUtils2.bytesToInt(xPort);

                            byte[] t = new byte[2];

                            // The port is XORed with only the cookie's first two bytes, while the
                            // address used all four.
                            System.arraycopy(this.attributes, 0, t, 0, 2);

                            byte[] xorPort = ByteUtils2.longToBytes(xPor ^ ByteUtils2.bytesToInt(t));
                            stunPort = portToString(xorPort);


                            Log2.log("XOR-MAPPED-ADDRESS: "+StringUtils.fromBytes(xorAddress));
                            Log2.log("xmport: "+StringUtils.fromBytes(xorPort));



                        }else {
                            Log2.log("STUN No XOR-MAPPED-ADDRESS found.");
                        }


                        // True when the public port differs from the socket's local port; e.g.
                        // local port 5000 seen as 5000 gives false.
                        Boolean isProtRandomization = this.socket.localPort() == Integer.parseInt(stunPort) ? false : true;

                        Log2.log("\n");
                        Log2.log("=======STUN========");
                        Log2.log("STUN IP: " + stunAddress);
                        Log2.log("STUN Port: " + stunPort);
                        Log2.log("STUN Port randomization: "+ (this.socket.localPort() == Integer.parseInt(stunPort) ? true : false)  );


                        // The listener reads these keys: public address and port as strings, the
                        // randomization flag as a Boolean, the private address as a string and the
                        // private port as an Integer.
                        Map<String,Object> map = new HashMap<String,Object>();
                        map.put("publicIPKey",stunAddress);
                        map.put("publicPortKey",stunPort);
                        map.put("isPortRandomization",isProtRandomization);
                        map.put("privateIpKey",socket.localAddress());
                        map.put("privatePortKey",socket.localPort());


                        MapEventListener listener = this.listenerRef.get();
                        // The socket's packet callbacks go to the listener before onMapped runs,
                        // so later datagrams reach it instead of this client; the cast needs the
                        // listener to implement PacketListener.
                        socket.setListener((PacketListener) listener);
                        if(listener != null) listener.onMapped(map);
                    }

                }
            } catch (IOException e) {

            }

        }
    }

    /**
     * Arms a one-shot 5000 ms Timer for each sent packet; unless a matching reply cancels it
     * first, onTimeout runs on the timer's thread.
     */
    @Override
    public void onSent(UdpSender socket, byte[] data) {
        Log2.log("STUN didSendDataWithData " + StringUtils.fromBytes(data));
       this.timeoutTimer = new Timer();
        this.timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                onTimeout(socket);
            }
        }, 5000);

    }


    /**
     * Reports only the private address and port, since no public mapping is known, and hands the
     * socket's callbacks back before calling onMapTimeout; nothing happens if the listener has
     * been collected.
     */
    private void onTimeout(UdpSender sock) {
        Log2.log("STUN timeoutfor socket "+sock.localAddress()+" : "+sock.localPort());
        Map<String,Object> map = new HashMap<String,Object>();
        map.put("privateIpKey",sock.localAddress());
        map.put("privatePortKey",sock.localPort());

        MapEventListener listener = this.listenerRef.get();
        if(listener != null) {
            socket.setListener((PacketListener) listener);
            listener.onMapTimeout(map);
        }
    }
}
