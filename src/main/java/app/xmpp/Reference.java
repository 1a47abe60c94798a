/*
 * Packet pointing at a URI and a target JID; newReference builds it as a SET with a null sender
 * and fills both public fields.
 */
package app.xmpp;

import sasl.Jid;

public class Reference extends ContactPacket {
    public Jid target;
    public String uri;

    public Reference(Jid from, String id, Jid to, StanzaKind kind, boolean hasChildren) {
        super(from, id, to, kind, hasChildren);
    }

    public static Reference newReference(String id, String uri, Jid to, Jid target) {
        Reference ref = new Reference(null, id, to, StanzaKind.SET, true);
        ref.target = target;
        ref.uri = uri;
        return ref;
    }
}
