package app.xmpp;

import java.util.ArrayList;
import java.util.List;
import sasl.Jid;

/**
 * One item of a roster query (RFC 6121 2.1.2): jid, name, subscription, ask and groups.
 */
public class RosterItemUpdate {

    /** The subscription attribute. */
    public enum ItemType {
        NONE, TO, FROM, BOTH, REMOVE;

        public static ItemType fromString(String value) {
            for (ItemType t : values()) {
                if (t.name().equalsIgnoreCase(value)) {
                    return t;
                }
            }
            return NONE;
        }

        public String toString() {
            return name().toLowerCase();
        }
    }

    private Jid address;
    private String name;
    private ItemType itemType;
    private boolean askSubscribe;
    private List<String> groups;

    public RosterItemUpdate(Jid address, String name, ItemType itemType, boolean askSubscribe, List<String> groups) {
        this.address = address;
        this.name = name;
        this.itemType = itemType;
        this.askSubscribe = askSubscribe;
        this.groups = groups == null ? new ArrayList<String>() : groups;
    }

    public Jid getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public ItemType getItemType() {
        return itemType;
    }

    public List<String> getGroups() {
        return groups;
    }

    /** Our subscription request is still pending (ask='subscribe'). */
    public boolean isCapTalk() {
        return askSubscribe;
    }

    /** We receive the contact's presence (subscription to or both). */
    public boolean isCapMail() {
        return itemType == ItemType.TO || itemType == ItemType.BOTH;
    }

    /** The contact receives our presence (subscription from or both). */
    public boolean isCapCall() {
        return itemType == ItemType.FROM || itemType == ItemType.BOTH;
    }

    /** A standard roster item never asks to skip the presence probe. */
    public boolean isProbeSuppressed() {
        return false;
    }
}
