package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import tasks.AsyncTask2;
import tasks.TaskCancelledException;
import tasks.TaskFailedException;
import tasks.TaskInterruptedException;

public class SrvRecordLookup extends AsyncTask2 {
    /** Resolvers and port the SRV queries go to; null = the built-in public resolvers (tests point this at this machine) */
    public static String[] dnsServers = System.getProperty("astrachat.dns.server") == null ? null
            : new String[] {System.getProperty("astrachat.dns.server")};
    public static int dnsPort = Integer.getInteger("astrachat.dns.port", 53);

    public static class SrvRecord {
        public int cumulativeWeight;

        public int priority;

        public int weight;

        public int port;

        public String target;

        public SrvRecord(String target, int port, int priority, int weight) {
            this.target = target;
            this.port = port;
            this.priority = priority;
            this.weight = weight;
        }
    }

    private final int recordType = 33;

    private final int recordClass = 1;

    private DatagramSocket socket;

    private int transactionId;

    private List<SrvRecord> records;

    private String domain;

    private String prefix;

    public SrvRecordLookup(String domain, String prefix) {
        this.domain = domain;
        this.prefix = prefix;
    }

    @Override
    protected void run() throws Throwable {
        if (this.cancelled) {
            return;
        }

        for (String host : this.getDnsServers()) {
            if (this.cancelled) {
                return;
            }

            try {
                records = this.queryHost(host);
                if (records != null) {
                    break;
                }
            } catch (IOException e) {
            }
        }
    }

    @Override
    public void cancel() {
        super.cancel();

        if (this.socket != null) {
            this.socket.close();
            this.socket = null;
        }
    }

    /**
     * <p>
     * Sends an SRV query to the given DNS server and waits (for 3 seconds)
     * for a response, which is then parsed into a list of records.
     * </p>
     *
     * @param host The IP address of the DNS server
     * @return The SRV records returned in the response, an empty list if no
     * matching records were returned, or null if the lookup was
     * cancelled or the response was not usable.
     */
    private List<SrvRecord> queryHost(String host) throws IOException {
        if (this.cancelled) {
            return null;
        }

        Log2.log("AsynSRV", "get record from host: " + host);

        // build the outgoing packet
        byte[] buffer = this.buildQuery();

        // build the socket
        this.socket = new DatagramSocket();
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length, InetAddress.getByName(host), dnsPort);

        // send the packet
        this.socket.setSoTimeout(3000);
        this.socket.send(packet);

        // and wait for a response
        buffer = new byte[513];
        packet = new DatagramPacket(buffer, buffer.length);

        this.socket.receive(packet);

        if (this.cancelled) {
            return null;
        } else {
            return this.parseResponse(packet.getData());
        }
    }

    /**
     * <p>
     * Parses the DNS response and collects the SRV records whose name matches
     * the queried name.
     * </p>
     *
     * @param buffer The data of the received response packet.
     */
    private List<SrvRecord> parseResponse(byte[] buffer) throws IOException {
        if (this.cancelled) {
            return null;
        }

        List<SrvRecord> results = new ArrayList();

        // handle the response
        ByteArrayInputStream bin = new ByteArrayInputStream(buffer);
        DataInputStream din = new DataInputStream(bin);

        // Transaction ID
        int inTID = din.readUnsignedShort();

        // return if this was not our transaction id
        if (inTID != this.transactionId) {
            return null;
        }

        // handle the rest of the header
        int inF = din.readUnsignedShort();

        int returnCode = inF & 0xF;

        if (returnCode != 0) {
            return null;
        }

        int queryCount = din.readUnsignedShort();
        int answerCount = din.readUnsignedShort();
        int authorityCount = din.readUnsignedShort();
        int additionalCount = din.readUnsignedShort();

        // advance pointer past/ignore the question section
        for (int i = 0; i < queryCount; i++) {
            this.readName(din, buffer);
            int queryType = din.readUnsignedShort();
            int queryClass = din.readUnsignedShort();
        }

        // pull out and process the answer section.
        for (int i = 0; i < answerCount; i++) {
            String name = this.readName(din, buffer);
            int type = din.readUnsignedShort();
            int simbolicClass = din.readUnsignedShort();
            int simbolicTTL = din.readUnsignedShort();
            int simbolicTTL2 = din.readUnsignedShort();

            int rdataLength = din.readUnsignedShort();

            int priority = din.readUnsignedShort();

            int weight = din.readUnsignedShort();

            int port = din.readUnsignedShort();

            String nsname = this.readName(din, buffer);

            Log2.log("AsynSRV", "parse record from packet, name: " + name + " simbolicClass:" + simbolicClass);

            if (name.equals(this.prefix + this.domain) && type == 33 && simbolicClass == 1) {
                results.add(new SrvRecord(nsname, port, priority, weight));
            }
        }

        return results;
    }

    /**
     * <p>
     * Builds the DNS query for an SRV lookup of the prefixed domain in the
     * Internet class.
     * </p>
     *
     * @return The bytes of the DNS SRV query, or null if cancelled.
     */
    public byte[] buildQuery() throws IOException {
        if (this.cancelled) {
            return null;
        }

        // start with a stream
        ByteArrayOutputStream bout = new ByteArrayOutputStream(512);
        DataOutputStream dout = new DataOutputStream(bout);

        // Add in our transaction ID as expected!
        int x = new SecureRandom().nextInt() & 0xFFFF;

        dout.writeShort((short) x);
        this.transactionId = x;

        // Add in our query flags
        int qfb = 0;
        qfb |= (0 << 15);
        qfb |= (0 << 11);
        qfb |= (0 << 10);
        qfb |= (0 << 9);
        qfb |= (1 << 8);
        qfb |= (0 << 7);
        qfb |= (0 << 6);
        qfb |= (0 << 5);

        // Add in the variable flags.
        dout.writeShort((short) qfb);

        // Add in our 0001 QDCOUNT for the query
        dout.writeShort((short) 1);

        // Finally, add in our 0s for the other 3 sections, they
        // are not used within questions
        dout.writeShort((short) 0);
        dout.writeShort((short) 0);
        dout.writeShort((short) 0);

        // Now for our question section.
        dout.write(this.encodeName(this.prefix + this.domain));

        // And add our QTYPE
        dout.writeShort((short) this.recordType);

        //  FINALLY, add our QCLASS
        dout.writeShort((short) this.recordClass);
        dout.flush();

        return bout.toByteArray();
    }

    /**
     * <p>
     * Returns the fixed list of public DNS servers to run our lookups against.
     * </p>
     *
     * @return List of server IP addresses, or null if cancelled.
     */
    private List<String> getDnsServers() {
        if (this.cancelled) {
            return null;
        }

        List<String> results = new ArrayList();
        if (dnsServers != null) {
            results.addAll(java.util.Arrays.asList(dnsServers));
            return results;
        }

        // Manually add a few of the big players in the
        // DNS server industry
        results.add("208.67.222.222");
        results.add("208.67.220.220");
        results.add("8.8.8.8");
        results.add("8.8.4.4");
        results.add("199.85.126.10");
        results.add("199.85.127.10");
        results.add("8.26.56.26");
        results.add("8.20.247.20");
        results.add("9.9.9.9");
        results.add("149.112.112.112");
        return results;
    }

    /**
     * <p>
     * Encodes the host as a sequence of length-prefixed labels terminated by
     * a zero byte, as DNS queries expect.
     * </p>
     *
     * @param host The host to encode
     * @return The encoded name.
     */
    private byte[] encodeName(String host) throws IOException {
        if (this.cancelled) {
            return null;
        }

        ByteArrayOutputStream bout = new ByteArrayOutputStream(64);
        DataOutputStream dout = new DataOutputStream(bout);

        String[] parts = host.split("[.\u3002\uff0e\uff61]");

        for (int i = 0; i < parts.length; i++) {
            byte[] part = parts[i].getBytes();
            dout.writeByte(part.length);
            dout.write(part);
        }

        dout.writeByte(0);
        dout.flush();

        return bout.toByteArray();
    }

    /**
     * <p>
     * Reads a name from the stream. A name is a sequence of labels, or ends
     * with a pointer (top two bits of the length byte set) to an offset in
     * the packet where the rest of the name is found.
     * </p>
     *
     * @param din    Stream over the response packet
     * @param buffer The byte buffer containing all of the response packet.
     *               This is only used for following pointers.
     * @return The dotted name.
     */
    private String readName(DataInputStream din, byte[] buffer) throws IOException {
        if (this.cancelled) {
            return null;
        }

        // read the length byte
        int length = din.readUnsignedByte();

        // pointer handler
        if (((int) (length & 0xC0)) == 192) {
            int offset = (int) ((length & 0x3F) << 8) + din.readUnsignedByte();

            HashSet<Integer> offsets = new HashSet();
            offsets.add(offset);

            return this.readNameAt(buffer, offset, offsets);
        }

        // final handler
        if (length == 0) {
            return "";
        }

        byte[] segment = new byte[length];
        din.readFully(segment);

        String head = new String(segment);
        String tail = this.readName(din, buffer);

        return (tail.length() > 0) ? head + "." + tail : head;
    }

    /**
     * <p>
     * Reads a name starting at the given offset of the packet, following
     * pointers. Offsets already visited are tracked so that cyclic pointers
     * are detected.
     * </p>
     *
     * @param buffer  The binary data to parse a name from.
     * @param offset  The offset at which to start parsing.
     * @param offsets The offsets which have already been
     *                traversed.
     * @return The dotted name.
     */
    private String readNameAt(byte[] buffer, int offset, HashSet<Integer> offsets) {
        if (this.cancelled) {
            return null;
        }

        int length = buffer[offset] & 0xFF;

        if (((int) (length & 0xC0)) == 192) {
            int tempOffset = (int) ((length & 0x3F) << 8) + (buffer[offset + 1] & 0xFF);
            if (offsets.contains(tempOffset)) {
                throw new IllegalStateException("Cyclic offsets detected.");
            }

            offsets.add(tempOffset);
            return this.readNameAt(buffer, tempOffset, offsets);
        }

        if (length == 0) {
            return "";
        }

        String head = new String(buffer, offset + 1, length);
        String tail = this.readNameAt(buffer, (offset + 1) + length, offsets);

        return (tail.length() > 0) ? head + "." + tail : head;
    }

    @Override
    public Object getResult() throws TaskFailedException, TaskCancelledException, TaskInterruptedException {
        this.checkResult();
        return records;
    }
}
