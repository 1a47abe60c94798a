package app.xmpp;

import sasl.Jid;

/**
 * A last activity query (jabber:iq:last, XEP-0012) to a contact's bare address: the result
 * gives the seconds since the contact was last seen.
 */
public class ContactInfoPacket extends ContactPacket {

    public static final String NAMESPACE = "jabber:iq:last";

    private long lastSeen = Long.MIN_VALUE;

    public ContactInfoPacket(Jid from, String id, Jid to, StanzaKind kind, boolean hasChildren) {
        super(from, id, to, kind, hasChildren);
    }

    public static ContactInfoPacket create(String id, Jid jid) {
        return new ContactInfoPacket(null, id, new Jid(jid.toBareJid()), StanzaKind.GET, false);
    }

    /** The time (ms since the epoch) the contact was last seen. */
    public long getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    /** Whether a last-seen time is within the last minute ("active now"). */
    public static boolean isRecent(long lastSeen) {
        return lastSeen != Long.MIN_VALUE && System.currentTimeMillis() - lastSeen < 60000;
    }
}
