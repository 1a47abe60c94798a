package app.xmpp;

import sasl.Jid;

/**
 * An IQ stanza: id, from, to and type, with the namespace of its payload.
 */
public class ContactPacket {

    public enum StanzaKind { GET, SET, RESULT, ERROR, IQ, DEFAULT, APPROVED }

    private Jid from;
    private String id;
    private Jid to;
    private StanzaKind type;
    private boolean hasChildren;
    private String namespace;

    public ContactPacket(Jid from, String id, Jid to, StanzaKind type, boolean hasChildren) {
        this.from = from;
        this.id = id;
        this.to = to;
        this.type = type;
        this.hasChildren = hasChildren;
    }

    /** A result with the given id, answering a request of the given namespace. */
    public static ContactPacket of(String id, String namespace) {
        ContactPacket result = new ContactPacket(null, id, null, StanzaKind.RESULT, false);
        result.namespace = namespace;
        return result;
    }

    /** An empty result with the given id, to the given address. */
    public static ContactPacket createResult(String id, Jid to) {
        return new ContactPacket(null, id, to, StanzaKind.RESULT, false);
    }

    public String getId() {
        return this.id;
    }

    public Jid getFrom() {
        return this.from;
    }

    public Jid getTo() {
        return this.to;
    }

    public StanzaKind getType() {
        return this.type;
    }

    public boolean hasChildren() {
        return this.hasChildren;
    }

    public String getNamespace() {
        return this.namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }
}
