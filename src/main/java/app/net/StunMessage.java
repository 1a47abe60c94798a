/*
 * Builds, parses and checks STUN-style messages made of a NatPmpProtocol header followed by a list
 * of NatPmpMessage attributes. The byte constructor splits a datagram into header fields and known
 * attribute types, skipping padding. createRequest appends a CryptoUtil.hmacSha1 integrity
 * attribute and a CRC32 fingerprint attribute, each computed over the bytes serialized so far.
 * toBytes writes the header, then each attribute's type, length field and payload. verifyAuth and
 * verifyFingerprint recompute their checks over the prefix before the matching attribute, with the
 * length field rewritten.
 */
package app.net;

import otr.CryptoUtil;

import app.ui.helpers.ByteUtils2;
import util.ByteSplicer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

public class StunMessage {

    /**
     * Mask applied to the CRC32 value both when the fingerprint is computed and when it is
     * verified.
     */
    private static final byte[] FINGERPRINT_XOR = {0x53, 0x54, 0x55, 0x4E};
    /**
     * Kept in wire order; toBytes and the offset sums in both verify methods depend on it.
     */
    private List<NatPmpMessage> attributes = new ArrayList<NatPmpMessage>();
    private NatPmpProtocol header;

    public StunMessage(){}


    public StunMessage(byte[] data){

        // Reads the type from bytes 0 to 1, the length from 2 to 3 and the id from 8 to 19. Bytes
        // 4 to 7 are not copied, so the rebuilt header carries MAGIC_COOKIE whatever the datagram
        // held.
        byte[] mtype = new byte[2];
        System.arraycopy(data,0,mtype,0,2);

        byte[] messageLength = new byte[2];
        System.arraycopy(data,2,messageLength,0,2);

        byte[] transactionId = new byte[12];
        System.arraycopy(data,8,transactionId,0,12);

        header = NatPmpProtocol.create(mtype,messageLength,transactionId);

        int bodyLength = ByteUtils2.bytesToInt(messageLength);

        // Values are copied at fixed offsets, so the datagram must contain every byte the body and
        // attribute lengths claim.
        for (int i = 20; i < (bodyLength + 20); ) {
            byte[] arttype = new byte[2];
            System.arraycopy(data,i,arttype,0,2);

            byte[] length = new byte[2];
            System.arraycopy(data,i + 2,length,0,2);
            int messageSize = ByteUtils2.bytesToInt(length);

            byte[] payload = new byte[messageSize];
            System.arraycopy(data,i + 4,payload,0,messageSize);

            // Only the nine listed types are stored. Any other type still advances the offset but
            // is dropped from the parsed message.
            if(Arrays.equals(arttype,NatPmpMessage.opcodeDefault)) {
                attributes.add(new NatPmpMessage(NatPmpMessage.opcodeDefault,payload));
            }else if(Arrays.equals(arttype,NatPmpMessage.opcodeHeartbeat)) {
                attributes.add(new NatPmpMessage(NatPmpMessage.opcodeHeartbeat, payload));
            }else if(Arrays.equals(arttype,NatPmpMessage.opcodeStop)) {
                attributes.add(new NatPmpMessage(NatPmpMessage.opcodeStop, payload));
            }else if(Arrays.equals(arttype,NatPmpMessage.opcodeStart)) {
                attributes.add(new NatPmpMessage(NatPmpMessage.opcodeStart, payload));
            }else if(Arrays.equals(arttype,NatPmpMessage.opcodeData)) {
                attributes.add(new NatPmpMessage(NatPmpMessage.opcodeData, payload));
            }else if(Arrays.equals(arttype,NatPmpMessage.opcodeNack)) {
                attributes.add(new NatPmpMessage(NatPmpMessage.opcodeNack, payload));
            }else if(Arrays.equals(arttype,NatPmpMessage.opcodeAck)) {
                attributes.add(new NatPmpMessage(NatPmpMessage.opcodeAck, payload));
            }else if(Arrays.equals(arttype,NatPmpMessage.opcodeError)) {
                attributes.add(new NatPmpMessage(NatPmpMessage.opcodeError, payload));
            }else if(Arrays.equals(arttype,NatPmpMessage.opcodeSync)) {
                attributes.add(new NatPmpMessage(NatPmpMessage.opcodeSync, payload));
            }

            // attribute values are padded to a multiple of 4 bytes
            int size = messageSize;
            if(size%4 != 0){
                size += (4 - (size % 4));
            }
            i += (4 + size);
        }
        
    }

    public NatPmpProtocol getHeader() {
        return header;
    }

    /**
     * Copies the list, so adding to or removing from attrs later leaves the message alone. The
     * request header gets a new random id and a length that sums each attribute's type,
     * length-field and payload sizes with no padding.
     */
    public static StunMessage fromAttributes(List<NatPmpMessage> attrs) {
        StunMessage message = new StunMessage();
        List list = new ArrayList(attrs);
        message.attributes = list;
        int length = 0;
        for (NatPmpMessage attr : attrs) {
            length += attr.getHeader().length + attr.getLengthField().length + attr.getPayload().length;
        }

        message.header = NatPmpProtocol.newRequest(ByteUtils2.intToPaddedBytes(length,2));
        return message;
    }

    /**
     * Builds a RESPONSE-typed header with seekingId as its id, so isResponse is true for the
     * result. The host-lookup attribute is added before the header exists, so its size is set
     * directly. The integrity value covers that attribute and the fingerprint covers both, each
     * computed before its own attribute is appended.
     */
    public static StunMessage createRequest(byte[] seekingId, String peerHost, int peerPort,String key) {
        StunMessage message = new StunMessage();
        NatPmpMessage attr = NatPmpMessage.createHostLookup(peerHost, peerPort);
        message.addAttribute(attr);
        message.header = NatPmpProtocol.newResponse(ByteUtils2.intToPaddedBytes(attr.getTotalSize(),2),seekingId);
        message.addAttribute(NatPmpMessage.createData(message.computeIntegrity(key)));
        message.addAttribute(NatPmpMessage.createDataAck(message.computeFingerprint()));
        return message;
    }

    /**
     * INDICATION header with a zero length, a random id and no attributes; it serializes to 20
     * bytes.
     */
    public static StunMessage createEmpty(){
        StunMessage message = new StunMessage();
        message.header = NatPmpProtocol.newHeader();
        return message;
    }

    /**
     * Writes no padding between attributes and re-serializes on every call; the catch leaves
     * result null if a write throws.
     */
    public byte[] toBytes() {
        byte[] result = null;
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            data.write(this.header.getType());
            data.write(this.header.getLength());
            data.write(this.header.getPayload());
            data.write(this.header.getTransactionId());

            for (NatPmpMessage attr :this.attributes) {
                data.write(attr.getHeader());
                data.write(attr.getLengthField());
                data.write(attr.getPayload());
            }
            result = data.toByteArray();

        }catch (IOException e) {}
        return result;
    }

    public boolean verifyAuth(String localPw, String peerPw) {
        // offset counts the attribute bytes already passed, so offset + 20 is the serialized
        // length up to the current attribute.
        int offset = 0;
        boolean hasMsgIntegrity = false;
        for (int i = 0; i < this.attributes.size(); i++) {
            NatPmpMessage attr = this.attributes.get(i);
            if (Arrays.equals(attr.getHeader(), NatPmpMessage.opcodeData)) {
                // The HMAC input is everything before this attribute, with the length field set to
                // offset + 24; e.g. 12 earlier attribute bytes give a length of 36 and an input of
                // the first 32 bytes.
                byte[] lenBytes = ByteUtils2.intToPaddedBytes(offset + 24,2);
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                data.write(this.toBytes(),0,offset + 20);
                byte[] toCheck = ByteSplicer.replace(data.toByteArray(),2,2,lenBytes);
                // Keyed with peerPw; a mismatch returns false at once without checking later
                // attributes.
                byte[] hmac = CryptoUtil.hmacSha1(peerPw.getBytes(),toCheck);
                if (Arrays.equals(hmac,attr.getPayload())) {
                    hasMsgIntegrity = true;
                } else {
                    return false;
                }
            }
            // The first 9 payload bytes must equal the bytes of localPw, so only a localPw that
            // encodes to exactly 9 bytes can match.
            if (Arrays.equals(attr.getHeader(),NatPmpMessage.opcodeHeartbeat)) {

                ByteArrayOutputStream data = new ByteArrayOutputStream();
                data.write(attr.getPayload(),0,9);

                if (Arrays.equals(ByteUtils2.stringToBytes(localPw),data.toByteArray())) {

                    hasMsgIntegrity = true;
                }else {
                    return false;
                }

            }

            offset = offset + attr.getHeader().length + attr.getLengthField().length + attr.getPayload().length;
        }

        // False when neither checked attribute type is present, so a message without them fails
        // authentication.
        return hasMsgIntegrity;
    }

    public boolean verifyFingerprint() {
        int offset = 0;
        for (int i = 0; i<this.attributes.size(); i++) {
            NatPmpMessage attribute = this.attributes.get(i);
            if(Arrays.equals(attribute.getHeader(),NatPmpMessage.opcodeError)) {
                // Same prefix scheme as verifyAuth, but the length is offset + 8. Only the first
                // opcodeError attribute is checked, and a message without one passes.
                byte[] lenBytes = ByteUtils2.intToPaddedBytes(offset + 8,2);
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] bytes = this.toBytes();
                data.write(bytes,0,(offset + 20));
                byte[] toCheck = ByteSplicer.replace(data.toByteArray(),2,2,lenBytes);
                CRC32 crc = new CRC32();
                crc.update(toCheck);
                // The CRC32 value is taken as 4 bytes and XORed with FINGERPRINT_XOR before it is
                // compared with the stored payload.
                byte[] fprint = ByteUtils2.longToPaddedBytes(crc.getValue(),4);
                return Arrays.equals(ByteUtils2.xorBytes(fprint, FINGERPRINT_XOR), attribute.getPayload());
            }
            offset = offset + attribute.getTotalSize();
        }
        return true;
    }

    /**
     * Covers the whole current serialization with the length field set as if a 24-byte attribute
     * were already appended; e.g. a 20-byte header plus 12 attribute bytes gives 36. Call it
     * before adding the integrity attribute.
     */
    public byte[] computeIntegrity(String key) {
        byte[] bytes = this.toBytes();
        byte[] info = ByteSplicer.replace(bytes,2,2,ByteUtils2.intToPaddedBytes(((bytes.length - 20) +  24),2));

        return CryptoUtil.hmacSha1(key.getBytes(), info);
    }

    /**
     * Same scheme with 8 extra bytes for the fingerprint attribute, so it is computed after the
     * integrity attribute is added and its result is appended last.
     */
    public byte[] computeFingerprint() {
        byte[] bytes = this.toBytes();
        byte[] stuff = ByteSplicer.replace(bytes,2,2,ByteUtils2.intToPaddedBytes(((bytes.length - 20) + 8),2));
        CRC32 crc = new CRC32();
        crc.update(stuff);
        byte[] fPrint = ByteUtils2.longToPaddedBytes(crc.getValue(),4);
        return ByteUtils2.xorBytes(fPrint,FINGERPRINT_XOR);
    }

    /**
     * The header length grows by the attribute's total size only when a header exists; attributes
     * added before a header is set are not counted.
     */
    public void addAttribute(NatPmpMessage attribute) {

        if(this.header != null) {
            this.header.addLength(attribute.getTotalSize());
        }
        this.attributes.add(attribute);
    }

    public boolean isRequest() {
        return Arrays.equals(this.header.getType(),NatPmpProtocol.REQUEST);
    }

    public boolean isResponse() {
        return Arrays.equals(this.header.getType(),(NatPmpProtocol.RESPONSE));
    }

    /**
     * Returns the first attribute whose type bytes equal attributeType, or null if none does.
     */
    public NatPmpMessage findAttribute(byte[] attributeType) {
        for (NatPmpMessage attr: this.attributes) {

            if(Arrays.equals(attr.getHeader(),attributeType)) {
                return attr;
            }
        }

        return null;
    }

    /**
     * Requires at least the 20-byte header, then accepts only the four known type prefixes; the
     * cookie and length are not examined.
     */
    public static boolean isStunMessage(byte[] message) {
        if (message.length < 20) return false;

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(message,0,2);
        byte[]  prefix = data.toByteArray();
        return Arrays.equals(prefix,NatPmpProtocol.REQUEST) ||
                Arrays.equals(prefix, NatPmpProtocol.ERROR) ||
                Arrays.equals(prefix, NatPmpProtocol.RESPONSE) ||
                Arrays.equals(prefix, NatPmpProtocol.INDICATION);

    }

}
