/*
 * Bare packet adding nothing; its constructor only forwards to ContactPacket.
 */
package app.xmpp;

import sasl.Jid;

public class Query extends ContactPacket {
    public Query(Jid from, String id, Jid to, StanzaKind kind, boolean hasChildren) {
        super(from, id, to, kind, hasChildren);
    }
}
