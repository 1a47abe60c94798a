/*
 * Holds one content entry: a transport, a session id string, a description and a senders string,
 * always built with the error stanza kind.
 */
package app.xmpp;

import sasl.Jid;

public class Content extends ContactPacket {

    private Transport transport;
    private String sid;
    private Description description;
    private String senders;

    public Content(Jid from, String id, Jid to, boolean hasChildren, Transport transport,
                   String sid, Description description, String senders) {
        super(from, id, to, StanzaKind.ERROR, hasChildren);
        this.transport = transport;
        this.sid = sid;
        this.description = description;
        this.senders = senders;
    }
}
