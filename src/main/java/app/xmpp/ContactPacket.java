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
    private String digest;
    private final java.util.List<String> flags = new java.util.ArrayList<String>();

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

    /** An error answering the request with the given id: its type, then its conditions (RFC 6120 8.3). */
    public static ContactPacket createError(String id, Jid to, String type, java.util.List<String> conditions) {
        ContactPacket error = new ContactPacket(null, id, to, StanzaKind.ERROR, false);
        error.flags.add(type);
        error.flags.addAll(conditions);
        return error;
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

    /** The type and condition of an IQ error (unnamed.Flags), empty otherwise. */
    public java.util.List<String> getFlags() {
        return this.flags;
    }

    public String getNamespace() {
        return this.namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    /** The version of the payload (a roster's ver attribute). */
    public String getDigest() {
        return digest;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }
}
