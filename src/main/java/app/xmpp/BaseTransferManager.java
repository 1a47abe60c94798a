package app.xmpp;

/**
 * Transfer methods of a file transfer, in order of preference: SOCKS5 bytestreams, then in-band bytestreams.
 */
public enum BaseTransferManager {
    PRIMARY,
    SECONDARY
}
