package app.xmpp;

import java.util.HashSet;
import java.util.Set;
import sasl.Jid;

/**
 * The list of blocked contacts as a privacy list (jabber:iq:privacy, XEP-0016): stanzas from
 * the listed addresses are denied, everything else is allowed. The listed addresses are the
 * contacts marked "selected" (Contact.isSelected), whose messages ChatSession.receive drops.
 */
public class PrivacyListPacket extends ContactPacket {

    public static final String NAMESPACE = "jabber:iq:privacy";
    public static final String LIST_NAME = "blocked";

    private String listName;
    private boolean makeDefault;
    private Set<Jid> allowed = new HashSet<Jid>();

    public PrivacyListPacket(Jid from, String id, Jid to, StanzaKind kind, boolean hasChildren) {
        super(from, id, to, kind, hasChildren);
    }

    /** Requests the list. */
    public static PrivacyListPacket create(String id) {
        PrivacyListPacket packet = new PrivacyListPacket(null, id, null, StanzaKind.GET, true);
        packet.listName = LIST_NAME;
        return packet;
    }

    /** Stores the list with the given addresses. */
    public static PrivacyListPacket create(String id, Set<Jid> allowed) {
        PrivacyListPacket packet = new PrivacyListPacket(null, id, null, StanzaKind.SET, true);
        packet.listName = LIST_NAME;
        packet.allowed = allowed;
        return packet;
    }

    /** Makes the list the default (and so the active) list of the account. */
    public static PrivacyListPacket createDefault(String id) {
        PrivacyListPacket packet = new PrivacyListPacket(null, id, null, StanzaKind.SET, true);
        packet.listName = LIST_NAME;
        packet.makeDefault = true;
        return packet;
    }

    public String getListName() {
        return listName;
    }

    public void setListName(String listName) {
        this.listName = listName;
    }

    public boolean isDefault() {
        return makeDefault;
    }

    public Set<Jid> getAllowed() {
        return allowed;
    }
}
