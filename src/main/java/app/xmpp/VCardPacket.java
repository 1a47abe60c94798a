package app.xmpp;

import sasl.Jid;

/**
 * A vCard query (vcard-temp, XEP-0054): nickname, full name and the photo (base64) that
 * XEP-0153 avatars are taken from.
 */
public class VCardPacket extends ContactPacket {

    public static final String NAMESPACE = "vcard-temp";

    private String nickname;
    private String fallbackName;
    private String photoType;
    private String photoData;

    public VCardPacket(Jid from, String id, Jid to, StanzaKind kind, boolean hasChildren) {
        super(from, id, to, kind, hasChildren);
    }

    /** Requests the vCard of the contact. */
    public static VCardPacket create(String id, Jid jid) {
        return new VCardPacket(null, id, new Jid(jid.toBareJid()), StanzaKind.GET, false);
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /** The full name (FN). */
    public String getFallbackName() {
        return fallbackName;
    }

    public void setFallbackName(String fallbackName) {
        this.fallbackName = fallbackName;
    }

    public String getPhotoType() {
        return photoType;
    }

    public void setPhotoType(String photoType) {
        this.photoType = photoType;
    }

    /** The base64 BINVAL of the photo. */
    public String getPhotoData() {
        return photoData;
    }

    public void setPhotoData(String photoData) {
        this.photoData = photoData;
    }
}
