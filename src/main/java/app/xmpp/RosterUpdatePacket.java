package app.xmpp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import sasl.Jid;

/**
 * A roster query (jabber:iq:roster, RFC 6121 2): a get of the whole roster, a set of one
 * item (add, update or subscription='remove'), a result or a push from the server.
 */
public class RosterUpdatePacket extends ContactPacket {

    public static final String NAMESPACE = "jabber:iq:roster";

    private List<RosterItemUpdate> items = new ArrayList<RosterItemUpdate>();
    private String alias;

    public RosterUpdatePacket(Jid from, String id, Jid to, StanzaKind kind, boolean hasChildren) {
        super(from, id, to, kind, hasChildren);
    }

    /** Removes the contact from the roster. */
    public static RosterUpdatePacket create(String id, Jid jid) {
        RosterUpdatePacket packet = new RosterUpdatePacket(null, id, null, StanzaKind.SET, true);
        packet.items.add(new RosterItemUpdate(new Jid(jid.toBareJid()), null, RosterItemUpdate.ItemType.REMOVE, false, null));
        return packet;
    }

    /** Adds or updates the contact with its name and groups. */
    public static RosterUpdatePacket create(String id, Jid jid, String name, List<String> groups) {
        RosterUpdatePacket packet = new RosterUpdatePacket(null, id, null, StanzaKind.SET, true);
        packet.items.add(new RosterItemUpdate(new Jid(jid.toBareJid()), name, null, false, groups));
        return packet;
    }

    public static RosterUpdatePacket create(String id, Jid jid, String name, String[] groups) {
        return create(id, jid, name, groups == null ? null : Arrays.asList(groups));
    }

    public List<RosterItemUpdate> getItems() {
        return items;
    }

    public void addItem(RosterItemUpdate item) {
        items.add(item);
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
