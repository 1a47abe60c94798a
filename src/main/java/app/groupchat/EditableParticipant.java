/*
 * Mutable copy of a GroupChatParticipant. The copy constructor duplicates every field of a source,
 * the setters change them, and toParticipant produces a new plain GroupChatParticipant with the
 * current values.
 */
package app.groupchat;

import sasl.Jid;

import unnamed.Account2;
import unnamed.Contact2;

public class EditableParticipant extends GroupChatParticipant {
    public EditableParticipant(Jid groupChatJid, String nickname) {
        super(groupChatJid, nickname);
    }

    public EditableParticipant(Jid groupJid, Jid participantJid) {
        super(groupJid, participantJid);
    }

    public EditableParticipant(GroupChatParticipant source) {
        // Starts from the nickname constructor and sets participantJid afterwards. A source with a
        // null participant JID therefore keeps null instead of the nullJid substitute the other
        // constructor applies.
        super(source.groupChatJid, source.nickname);
        this.participantJid = source.participantJid;
        this.account = source.account;
        this.affiliation = source.affiliation;
        this.userName = source.userName;
        this.index = source.index;
        this.delegate = source.delegate;
        this.role = source.role;
    }
    public void setParticipantJid(Jid participantJid) {
        // Null is stored as Jid.nullJid(), the same substitution the JID constructor makes.
        this.participantJid = participantJid == null ? Jid.nullJid() : participantJid;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setAccount(Account2 account) {
        this.account = account;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setDelegate(Contact2 delegate) {
        this.delegate = delegate;
    }

    public void setAffiliation(Affiliation affiliation) {
        this.affiliation = affiliation;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    public GroupChatParticipant toParticipant() {
        // The result is built through the nickname constructor and then given each field; the
        // delegate and account references are shared, not copied.
        GroupChatParticipant target = new GroupChatParticipant(groupChatJid, nickname);
        target.participantJid = participantJid;
        target.account = account;
        target.userName = userName;
        target.affiliation = affiliation;
        target.index = index;
        target.delegate = delegate;
        target.role = role;
        return target;
    }

}
