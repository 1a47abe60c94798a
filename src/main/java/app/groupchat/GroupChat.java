/*
 * Represents a group chat as a Contact2, identified by the bare form of its JID. equals and
 * hashCode both use only that, so chats that differ in resource, name or any other field are
 * equal. The contact-style accessors report fixed values: not available, no presence, blocked and
 * the oldest possible last-active time. The version and the contact-list hash are reported through
 * getType and getAddress.
 */
package app.groupchat;

import util.StringUtils;

import sasl.Jid;

import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

import app.xmpp.Packet;
import unnamed.Account2;
import unnamed.Contact2;

public class GroupChat implements Contact2 {

    Map<String,GroupChatParticipant> participants;
    protected int flags;
    protected Affiliation affiliation;

    protected int version = 0;
    protected Role role;
    protected SecretKeySpec encryptionKey;
    protected String password;
    protected String contactListHash;
    protected int size;
    protected Account2 account;
    protected Jid jid;
    protected String chatName;

    protected GroupChat(Jid jid, String chatName) {
        // A null JID is rejected here because equals, hashCode and getDisplayName dereference it.
        if(jid == null) {
            throw new NullPointerException("GroupChat :: JID");
        }
        this.jid = jid;
        this.chatName = chatName;
    }

    public String getChatName() {
        return chatName;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof GroupChat) {
            GroupChat c = ((GroupChat) o);
            return jid.toBareJid().equals(c.getJid().toBareJid());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return jid.toBareJid().hashCode();
    }

    @Override
    public int getType() {
        return version;
    }

    @Override
    public String getAddress() {
        // Set by EditableGroupChat.setParticipants from the hash of the participants map.
        return contactListHash;
    }

    @Override
    public Account2 getAccount() {
        return account;
    }

    public Affiliation getAffiliation() {
        return affiliation;
    }
    public boolean hasAffiliation(Affiliation value) {
        // False whenever either side is null, otherwise equality by name, so a separately built
        // Affiliation with the same name matches.
        return affiliation != null && value != null && affiliation.equals(value);
    }

    public Role getRole() {
        return role;
    }

    public int getFlags() {
        return flags;
    }

    public SecretKeySpec getEncryptionKey() {
        return encryptionKey;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public Jid getJid() {
        return jid;
    }

    @Override
    public String getDisplayName() {
        if(StringUtils.isEmpty(chatName)) {
            // With no chat name, this shows at most the first five characters of the JID's local
            // part. An eight-character local part is cut to five, while a three-character one is
            // shown whole; Math.min keeps substring in range.
            return jid.getLocalPart().substring(0, Math.min(5, jid.getLocalPart().length()));
        }
        else {
            return getChatName();
        }
    }

    public int getSize() {
        return size;
    }

    public Map<String, GroupChatParticipant> getParticipants() {
        return participants;
    }




    @Override
    public boolean isOwner() {
        return false;
    }

    @Override
    public Packet getPresence() {
        return null;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public long getLastActive() {
        return Long.MIN_VALUE;
    }

    @Override
    public boolean isBlocked() {
        return true;
    }

    @Override
    public boolean isSelected() {
        return false;
    }




}
