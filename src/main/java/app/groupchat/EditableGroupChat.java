/*
 * Mutable builder form of GroupChat. It either copies another chat's fields or starts from a JID
 * and name, lets callers set each field, and build produces a new GroupChat carrying the current
 * values.
 */
package app.groupchat;

import sasl.Jid;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

import unnamed.Account2;

public class EditableGroupChat extends GroupChat {

    public EditableGroupChat(Jid jid, String chatName) {
        super(jid, chatName);
    }
    public EditableGroupChat(GroupChat source) {
        super(source.jid, source.chatName);
        this.version = source.version;
        this.size = source.size;
        this.account = source.account;
        this.flags = source.flags;
        this.affiliation = source.affiliation;
        this.role = source.role;
        this.encryptionKey = source.encryptionKey;
        this.password = source.password;
        this.contactListHash = source.contactListHash;
        // The participants map is assigned, not copied, so until setParticipants replaces it the
        // source and this copy share one map.
        this.participants = source.participants;
    }

    public void setAccount(Account2 account) {
        this.account = account;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setEncryptionKey(SecretKeySpec encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    public void setAffiliation(Affiliation affiliation) {
        this.affiliation = affiliation;
    }

    public void setChatName(String chatName) {
        this.chatName = chatName;
    }

    public void setVersion(int version) {
        this.version = version;
        size = version;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setParticipants(Map<String, GroupChatParticipant> participants) {
        // Copies the given map so later changes to the caller's map do not reach this one, then
        // recomputes contactListHash as the decimal string of the copy's hashCode.
        // GroupChat.getAddress reports that string; an empty map gives "0".
        this.participants = new HashMap<>(participants);
        contactListHash = String.valueOf(this.participants.hashCode());
    }


    /**
     * Each call makes a new GroupChat. The participants map is passed by reference, so the built
     * chat and this builder share it.
     */
    public GroupChat build() {
        GroupChat source = new GroupChat(jid, chatName);
        source.version = version;
        source.size = size;
        source.account = account;
        source.flags = flags;
        source.affiliation = affiliation;
        source.role = role;
        source.encryptionKey = encryptionKey;
        source.password = password;
        source.contactListHash = contactListHash;
        source.participants = participants;
        return source;
    }

}
