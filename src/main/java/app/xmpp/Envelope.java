/*
 * Packet carrying a source URL, a target URL and a map of string attributes, set after
 * construction through plain accessors. The constructor leaves all three null, so readers must
 * expect null until the setters run.
 */
package app.xmpp;

import java.util.Map;
import net.jalvovia.Url;
import sasl.Jid;

public final class Envelope extends ContactPacket {
    private Url sourceAddress;
    private Url targetAddress;
    private Map<String, String> attributes;

    public Envelope(Jid from, String id, Jid to, StanzaKind kind, boolean hasChildren) {
        super(from, id, to, kind, hasChildren);
    }

    public Url getSourceAddress() {
        return this.sourceAddress;
    }

    public void setSourceAddress(Url sourceAddress) {
        this.sourceAddress = sourceAddress;
    }

    public Url getTargetAddress() {
        return this.targetAddress;
    }

    public void setTargetAddress(Url targetAddress) {
        this.targetAddress = targetAddress;
    }

    public Map<String, String> getAttributes() {
        return this.attributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }
}
