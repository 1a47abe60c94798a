/*
 * Presence packet extended with group chat details: a namespace, join timestamp, nickname, room,
 * status codes, an actor affiliation, a role and a joined flag. It is built either by copying the
 * base fields of another Packet or through factories for a join or a group leave. MucNamespace
 * maps the three MUC namespace strings to shared constants and back.
 */
package app.xmpp;

import app.groupchat.Affiliation;
import app.groupchat.Role;
import java.util.List;
import sasl.Jid;

public class MucPresence extends Packet {
    private Affiliation actor;
    private Role extension;
    private boolean joined;
    private MucNamespace namespace;
    private String nickname;
    private Jid room;
    private List<String> statusCodes;
    /**
     * Stays at Long.MAX_VALUE unless newJoin supplies a timestamp.
     */
    private long timestamp = Long.MAX_VALUE;

    public static final class MucNamespace {
        public static final MucNamespace MUC = new MucNamespace("http://jabber.org/protocol/muc");
        public static final MucNamespace MUC_OWNER = new MucNamespace("http://jabber.org/protocol/muc#owner");
        public static final MucNamespace MUC_USER = new MucNamespace("http://jabber.org/protocol/muc#user");
        String value;

        public MucNamespace(String value) {
            this.value = value;
        }

        /**
         * Returns the matching constant, or null for any other string, including null.
         */
        public static MucNamespace fromString(String value) {
            if (MUC.value.equals(value)) {
                return MUC;
            }
            if (MUC_USER.value.equals(value)) {
                return MUC_USER;
            }
            if (MUC_OWNER.value.equals(value)) {
                return MUC_OWNER;
            }
            return null;
        }

        public String toString() {
            return this.value;
        }

        /**
         * Equal when the wrapped strings match.
         */
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof MucNamespace)) {
                return false;
            }
            if (this.value.equals(((MucNamespace) obj).value)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Copies id, kind, addressees, language, error, priority, text and stanza id from the given
     * packet; none of the group chat fields are copied, so they start at their defaults.
     */
    public MucPresence(Packet packet) {
        super(packet.id, packet.type, packet.to, packet.from, packet.lang, packet.error, packet.priority, packet.text, packet.stanzaId);
    }

    public MucPresence(String id, Kind type, Jid to, Jid from, String lang, Error error, int priority, String text, String stanzaId) {
        super(id, type, to, from, lang, error, priority, text, stanzaId);
    }

    /**
     * Builds a default-kind presence with a null sender, no language or error, priority
     * Integer.MIN_VALUE and the plain MUC namespace, and records the timestamp and nickname.
     */
    public static MucPresence newJoin(String id, Jid to, long timestamp, String stanzaId, String nickname) {
        MucPresence presence = new MucPresence(id, Kind.DEFAULT, to, Jid.nullJid(), null, null, Integer.MIN_VALUE, null, stanzaId);
        presence.namespace = MucNamespace.MUC;
        presence.timestamp = timestamp;
        presence.nickname = nickname;
        return presence;
    }

    /**
     * Unavailable presence with no stanza id, tagged with the group-leave action through the
     * inherited setAction.
     */
    public static MucPresence newGroupLeave(String id, Jid to) {
        MucPresence presence = new MucPresence(id, Kind.UNAVAILABLE, to, Jid.nullJid(), null, null, Integer.MIN_VALUE, null, null);
        presence.setAction("group-leave");
        return presence;
    }

    public void setActor(Affiliation actor) {
        this.actor = actor;
    }

    public void setExtension(Role extension) {
        this.extension = extension;
    }

    public void setRoom(Jid room) {
        this.room = room;
    }

    public void setStatusCodes(List<String> statusCodes) {
        this.statusCodes = statusCodes;
    }

    public void setJoined(boolean joined) {
        this.joined = joined;
    }

    /**
     * Returns false when either side is null; otherwise it uses Affiliation's equals.
     */
    public boolean matchesActor(Affiliation to) {
        if (this.actor == null || to == null) {
            return false;
        }
        if (this.actor.equals(to)) {
            return true;
        }
        return false;
    }

    public MucNamespace getNamespace() {
        return this.namespace;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public Jid getRoom() {
        return this.room;
    }

    public List<String> getStatusCodes() {
        return this.statusCodes;
    }

    public boolean isJoined() {
        return this.joined;
    }

    public Affiliation getActor() {
        return this.actor;
    }

    public String getNickname() {
        return this.nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public Role getExtension() {
        return this.extension;
    }
}
