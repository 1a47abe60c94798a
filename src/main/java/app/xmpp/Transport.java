package app.xmpp;

/**
 * The transport of a Jingle file-transfer content (SOCKS5 or in-band bytestream).
 */
public class Transport {

    // error type of a stanza that breaks the bytestream protocol (XEP-0047: block out of sequence)
    public static final String PROTOCOL_TYPE = "cancel";
}
