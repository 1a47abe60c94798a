/*
 * Holds the SOCKS5 byte constants shared by its subclasses and derives a session key as the hex
 * form of CryptoUtil.sha1Digest over the file UUID followed by both JIDs.
 */
package app.net;

import sasl.Jid;

import otr.CryptoUtil;

import app.ui.helpers.ByteUtils2;

import java.security.NoSuchAlgorithmException;

public abstract class Socks5Base {

    protected final byte version = 5;
    protected final byte command = 1;
    protected final byte reserved = 0;
    protected final byte addressTypeIpv6 = 4;
    protected final byte replySucceeded = 0;
    protected final byte addressTypeDomain = 3;
    protected final byte[] port =  new byte[]{(byte) 0, (byte) 0};
    protected final byte padding = 0;
    protected  int timeoutMillis = 10000;

    public Socks5Base() {}

    /**
     * The three strings are joined in a fixed order with no separator, so swapping from and to
     * yields a different key.
     */
    public static String sessionKey(String fileUUID, Jid from, Jid to) throws NoSuchAlgorithmException {

        byte[] hash = CryptoUtil.sha1Digest(fileUUID + from.toString() + to.toString());
        return ByteUtils2.bytesToHex(hash);
    }
}
