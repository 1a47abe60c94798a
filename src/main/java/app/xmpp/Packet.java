package app.xmpp;

import java.util.Comparator;
import sasl.Jid;

/**
 * A presence stanza (RFC 6121): its type, show, status, priority and the
 * vCard avatar hash (XEP-0153) and client caps (XEP-0115) it carries.
 */
public class Packet {

    /** The type attribute; DEFAULT is an available presence without one. */
    public enum Kind { DEFAULT, UNAVAILABLE, SUBSCRIBE, SUBSCRIBED, UNSUBSCRIBE, UNSUBSCRIBED, PROBE, ERROR }

    /** The show element; ONLINE is an available presence without one. */
    public enum Availability {
        ONLINE, CHAT, AWAY, XA, DND;

        public static Availability fromName(String name) {
            for (Availability a : values()) {
                if (a.name().equalsIgnoreCase(name)) {
                    return a;
                }
            }
            return ONLINE;
        }
    }

    public static class Error {
        public final String type;
        public final String condition;

        public Error(String type, String condition) {
            this.type = type;
            this.condition = condition;
        }
    }

    /** Orders the presences of one contact by falling priority. */
    public static class ByOrder implements Comparator<Packet> {
        @Override
        public int compare(Packet a, Packet b) {
            return b.priority < a.priority ? -1 : (b.priority == a.priority ? 0 : 1);
        }
    }

    protected String id;
    protected Kind type;
    protected Jid to;
    protected Jid from;
    protected String lang;
    protected Error error;
    protected int priority;
    protected String text;
    protected String stanzaId;
    private Availability availability = Availability.ONLINE;
    private String nickname;
    private String avatarHash;
    private String clientInfo;
    private String action;

    public Packet(String id, Kind type, Jid to, Jid from, String lang, Error error, int priority, String text, String stanzaId) {
        this.id = id;
        this.type = type;
        this.to = to;
        this.from = from;
        this.lang = lang;
        this.error = error;
        this.priority = priority;
        this.text = text;
        this.stanzaId = stanzaId;
    }

    /** An unavailable presence from nobody: the state of a contact never seen. */
    public static Packet create() {
        return create(Kind.UNAVAILABLE);
    }

    public static Packet create(Kind kind) {
        return new Packet(null, kind, Jid.nullJid(), Jid.nullJid(), null, null, 0, "", null);
    }

    public static Packet createSubscribed(String id, Jid to) {
        return new Packet(id, Kind.SUBSCRIBED, new Jid(to.toBareJid()), Jid.nullJid(), null, null, 0, "", null);
    }

    /**
     * What ContactsManager sends after the roster push of a contact that we neither receive nor have asked for:
     * a request for its presence (subscribe), which the next push shows pending and the contact's app approves.
     */
    public static Packet createProbe(String id, Jid to) {
        return new Packet(id, Kind.SUBSCRIBE, new Jid(to.toBareJid()), Jid.nullJid(), null, null, 0, "", null);
    }

    /** The cached state of a contact's resource. */
    public static Packet of(Jid from, Availability availability, Kind kind, String status, String clientInfo) {
        Packet p = new Packet(null, kind, Jid.nullJid(), from, null, null, 0, status == null ? "" : status, null);
        p.availability = availability;
        p.clientInfo = clientInfo;
        return p;
    }

    public Packet copy() {
        Packet p = new Packet(id, type, to, from, lang, error, priority, text, stanzaId);
        p.availability = availability;
        p.nickname = nickname;
        p.avatarHash = avatarHash;
        p.clientInfo = clientInfo;
        p.action = action;
        return p;
    }

    public String getId() {
        return id;
    }

    public Kind getType() {
        return type;
    }

    public Jid getFrom() {
        return from;
    }

    public Jid getTo() {
        return to;
    }

    public Error getError() {
        return error;
    }

    public boolean isError() {
        return type == Kind.ERROR;
    }

    public boolean isAvailable() {
        return type == Kind.DEFAULT;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getStatusMessage() {
        return text == null ? "" : text;
    }

    public void setStatusMessage(String text) {
        this.text = text;
    }

    public String getStanzaId() {
        return stanzaId;
    }

    public Availability getAvailability() {
        return availability;
    }

    public void setAvailability(Availability availability) {
        this.availability = availability;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatarHash() {
        return avatarHash;
    }

    public void setAvatarHash(String avatarHash) {
        this.avatarHash = avatarHash;
    }

    public String getClientInfo() {
        return clientInfo;
    }

    public void setClientInfo(String clientInfo) {
        this.clientInfo = clientInfo;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    /** Presences are the same when they come from the same full address (resource). */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Packet)) {
            return false;
        }
        Packet p = (Packet) obj;
        return from == null ? p.from == null : from.equals(p.from);
    }

    @Override
    public int hashCode() {
        return from == null ? 0 : from.hashCode();
    }
}
