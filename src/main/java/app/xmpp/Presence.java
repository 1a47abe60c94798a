/*
 * Presence packet with show, status, nickname and priority. newPresence builds one with a null-JID
 * sender and children enabled, then fills the four fields through their setters.
 */
package app.xmpp;

import sasl.Jid;

public class Presence extends ContactPacket {
    private String nickname;
    /**
     * Is 0 when only the constructor runs; newPresence always sets it.
     */
    private int priority;
    private String show;
    private String status;

    public Presence(Jid from, String id, Jid to, StanzaKind kind, boolean hasChildren) {
        super(from, id, to, kind, hasChildren);
    }

    public static Presence newPresence(String id, Jid to, String show, String status, String nickname, int priority) {
        // The stanza kind is null here, unlike every other factory in this package, which each
        // pass a kind.
        Presence presence = new Presence(Jid.nullJid(), id, to, null, true);
        presence.setShow(show);
        presence.setStatus(status);
        presence.setNickname(nickname);
        presence.setPriority(priority);
        return presence;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setShow(String show) {
        this.show = show;
    }

    public String getShow() {
        return this.show;
    }

    public String getStatus() {
        return this.status;
    }

    public String getNickname() {
        return this.nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return this.priority;
    }
}
