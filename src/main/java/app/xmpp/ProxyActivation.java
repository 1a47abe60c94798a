package app.xmpp;

import sasl.Jid;

/**
 * The activation of a SOCKS5 bytestream at a proxy (XEP-0065 6.3): sent to the proxy once both
 * parties are connected to it, naming the stream id and the target.
 */
public final class ProxyActivation extends ContactPacket {
    private String sid;
    private Jid target;

    public ProxyActivation(Jid from, String id, Jid to, StanzaKind kind, boolean hasChildren) {
        super(from, id, to, kind, hasChildren);
    }

    public static ProxyActivation create(String id, String sid, Jid proxy, Jid target) {
        ProxyActivation iq = new ProxyActivation(null, id, proxy, StanzaKind.SET, true);
        iq.sid = sid;
        iq.target = target;
        return iq;
    }

    public String getSid() {
        return this.sid;
    }

    public Jid getTarget() {
        return this.target;
    }
}
