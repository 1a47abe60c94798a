/*
 * Packet with the same shape as SequenceElement, holding a sequence number, payload and hash.
 * create builds it as a SET with a null sender and no children.
 */
package app.xmpp;

import sasl.Jid;

public class StreamElement extends ContactPacket {
    /**
     * Type strings open and stanza; this class never reads them itself.
     */
    public static String TYPE_OPEN = "open";
    public static String TYPE_STANZA = "stanza";
    private int sequence;
    private String payload;
    private String hash;

    public StreamElement(Jid from, String id, Jid to, StanzaKind kind, boolean hasChildren) {
        super(from, id, to, kind, hasChildren);
    }

    public static StreamElement create(String id, Jid to, int sequence, String payload, String hash) {
        // The sequence value is stored as given; nothing here checks that it is positive or
        // increasing.
        StreamElement element = new StreamElement(null, id, to, StanzaKind.SET, false);
        element.sequence = sequence;
        element.payload = payload;
        element.hash = hash;
        return element;
    }

    public int getSequence() {
        return this.sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public String getPayload() {
        return this.payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getHash() {
        return this.hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }
}
