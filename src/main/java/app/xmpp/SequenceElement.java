/*
 * Packet holding a sequence number, a payload string and a hash. create builds it as a SET with a
 * null sender and no children, and the accessors read or replace each value afterwards.
 */
package app.xmpp;

import sasl.Jid;

public class SequenceElement extends ContactPacket {
    /**
     * Type name strings; nothing in this class reads them.
     */
    public static String TYPE_DATA = "data";
    public static String TYPE_SEQ = "seq";
    private int sequence;
    private String payload;
    private String hash;

    public SequenceElement(Jid from, String id, Jid to, StanzaKind kind, boolean hasChildren) {
        super(from, id, to, kind, hasChildren);
    }

    public static SequenceElement create(String id, Jid to, int sequence, String payload, String hash) {
        // hasChildren is false here, unlike the Reference and upload slot factories.
        SequenceElement element = new SequenceElement(null, id, to, StanzaKind.SET, false);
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
