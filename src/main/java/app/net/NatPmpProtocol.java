/*
 * Models the 20-byte header that StunMessage serializes: a 2-byte type, a 2-byte length, a 4-byte
 * payload field that stays at MAGIC_COOKIE, and a 12-byte transaction id. The static factories set
 * type, length and id. newRequest and newHeader draw a fresh random id, while newResponse and
 * create take the caller's id. addLength grows the length field as attributes are appended to a
 * message.
 */
package app.net;

import java.util.Random;

import app.ui.helpers.ByteUtils2;

public class NatPmpProtocol {

    public static final byte[] EMPTY = {};
    public static final byte[] ZERO = new byte[]{0x00};
    public static final byte[] REQUEST = {(byte) 0x00, 0x01};
    public static final byte[] RESPONSE = {(byte) 0x01, 0x01};
    public static final byte[] ERROR = {(byte) 0x01, (byte)0x11};
    public static final byte[] INDICATION = {(byte) 0x00,0x11};
    public static final byte[] MAGIC_COOKIE = {0x21, 0x12, (byte) 0xA4, 0x42};
    /**
     * This is the same array object as MAGIC_COOKIE, not a copy, so both names see the same bytes.
     */
    public static final byte[] XOR_MASK = MAGIC_COOKIE;
    public static final byte[] ZERO_LENGTH = new byte[]{0x00,0x00};

    private byte[] type;
    private byte[] length;
    /**
     * No setter or factory replaces this field, so toBytes writes these four cookie bytes after
     * the length for every header.
     */
    private byte[] payload = MAGIC_COOKIE;
    private byte[] transactionId;

    /**
     * Request-typed header with the caller's 2-byte length and a new random 12-byte id.
     */
    public static NatPmpProtocol newRequest(byte[] length) {
        NatPmpProtocol header = new NatPmpProtocol();
        header.type = REQUEST;
        header.length = length;
        header.transactionId = randomBytes(12);
        return header;
    }

    /**
     * Indication-typed header with a zero length, as createEmpty uses for a message without
     * attributes.
     */
    public static NatPmpProtocol newHeader() {
        NatPmpProtocol header = new NatPmpProtocol();
        header.type = INDICATION;
        header.length =  ZERO_LENGTH;
        header.transactionId = randomBytes(12);
        return header;
    }

    /**
     * Response-typed header that reuses the given transaction id instead of generating one.
     */
    public static NatPmpProtocol newResponse(byte[] length, byte[] transactionId ) {
        NatPmpProtocol header = new NatPmpProtocol();
        header.type = RESPONSE;
        header.length = length;
        header.transactionId = transactionId;
        return header;
    }

    public static NatPmpProtocol create(byte[] type,byte[] length, byte[] transactionId ) {
        NatPmpProtocol header = new NatPmpProtocol();
        header.type = type;
        header.length = length;
        header.transactionId = transactionId;
        return header;
    }

    /**
     * Decodes the current 2-byte length, adds len and re-encodes the sum into two bytes; e.g. 8
     * plus 12 stores 20. The length must already be set, which every factory does.
     */
    public void addLength(int len) {
        int length = ByteUtils2.bytesToInt(this.getLength());
        this.length = ByteUtils2.intToPaddedBytes(length + len,2);
    }

    /**
     * Fills n bytes from a new Random instance; each factory that generates an id asks for 12.
     */
    private static byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        Random random = new Random();
        random.nextBytes(bytes);
        return bytes;
    }

    public byte[] getType() {
        return type;
    }


    public byte[] getLength() {
        return length;
    }

    public byte[] getPayload() {
        return payload;
    }

    public byte[] getTransactionId() {
        return transactionId;
    }
}
