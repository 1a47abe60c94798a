/*
 * Represents one member of a group chat as a Contact2. When a delegate contact is set, most
 * contact queries are answered by it: JID, display name, address, presence, availability and
 * selection. Without one, a participant that isSelf matches to the account uses account data, and
 * the rest fall back to the participant's own fields or fixed defaults. Equality combines the
 * group chat's bare JID, the nickname and, when both are present, participant JIDs.
 */
package app.groupchat;

import util.StringUtils;

import sasl.Jid;

import app.xmpp.Packet;
import unnamed.Account2;
import unnamed.Contact2;

public class GroupChatParticipant implements Contact2 {

    protected String userName;
    protected String nickname;
    protected Affiliation affiliation;
    protected Role role;
    /**
     * These two fields are package-private, which still lets the same-package Editable subclasses
     * read and write them.
     */
    Jid participantJid;
    Jid groupChatJid;
    protected Account2 account;
    protected int index;
    protected Contact2 delegate;

    protected GroupChatParticipant(Jid groupJid, String nickname) {
        if(groupJid == null) {
            throw new IllegalArgumentException("Can't initiate GroupChatParticipant -- GroupChatJID is null");
        }
        this.groupChatJid = groupJid;
        this.nickname = nickname;
    }
    protected GroupChatParticipant(Jid groupJid, Jid participantJid) {
        if(groupJid == null) {
            throw new IllegalArgumentException("Can't initiate GroupChatParticipant -- GroupChatJID is null");
        }
        // A null participant JID is replaced by Jid.nullJid(); the nickname stays null with this
        // constructor.
        participantJid = participantJid == null ? Jid.nullJid() : participantJid;
        this.groupChatJid = groupJid;
        this.participantJid = participantJid;
    }



    @Override
    public boolean equals(Object comparedObject) {
        if (comparedObject == null) {
            return false;
        }
        if (!(comparedObject instanceof GroupChatParticipant)) {
            return false;
        }
        GroupChatParticipant c = ((GroupChatParticipant) comparedObject);
        // The other side's getJid, which may come from its delegate or account, is compared with
        // this side's raw participantJid. If either is null, the JIDs are not compared at all.
        // When they match or are skipped, the group chat bare JIDs and the nicknames decide.
        if (c.getJid() == null || participantJid == null || c.getJid().toBareJid().equals(participantJid.toBareJid())) {
            return c.getGroupChatJid().toBareJid().equals(groupChatJid.toBareJid())
                    && c.getNickname().equals(nickname);
        }
        return false;
    }

    public Jid getGroupChatJid() {
        return groupChatJid;
    }
    @Override
    public Jid getJid() {
        // The order is delegate first, then the account's own address built as username/clientId
        // for the self participant, then the stored participant JID.
        if (delegate != null) {
            return delegate.getJid();
        }
        if (isSelf()) {
            return new Jid(account.getUsername() + "/" + account.getClientId());
        }
        return participantJid;
    }
    @Override
    public String getDisplayName() {
        if(delegate != null) {
            return delegate.getDisplayName();
        }
        if(isSelf()) {
            return account.getEffectiveDisplayName();
        }
        return getNickname();
    }
    @Override
    public Account2 getAccount() {
        return account;
    }

    public String getNickname() {
        return nickname;
    }

    public Affiliation getAffiliation() {
        return affiliation;
    }
    public boolean hasAffiliation(Affiliation value) {
        return affiliation != null && value != null && affiliation.equals(value);
    }

    public Role getRole() {
        return role;
    }

    @Override
    public String getAddress() {
        if(delegate != null) {
            return delegate.getAddress();
        }
        return userName;
    }

    @Override
    public long getLastActive() {
        if(delegate != null) {
            return delegate.getLastActive();
        }
        return Long.MIN_VALUE;
    }

    @Override
    public boolean isBlocked() {
        // For the self participant the result depends on whether the account's status text is
        // non-empty, and this is checked before any delegate.
        if (isSelf()) {
            return !StringUtils.isEmpty(account.getStatusText());
        }
        if(delegate != null) {
            return delegate.isBlocked();
        }

        return false;
    }
    @Override
    public boolean isSelected() {
        if(delegate != null) {
            return delegate.isSelected();
        }
        return false;
    }
    @Override
    public boolean isOwner() {
        if(delegate != null) {
            return delegate.isOwner();
        }
        return false;
    }
    @Override
    public Packet getPresence() {
        if(delegate != null) {
            return delegate.getPresence();
        }
        // Without a delegate a fresh Packet.create() result is returned rather than null, so
        // ChatSession.canChat can call isAvailable on it.
        return Packet.create();
    }
    @Override
    public boolean isAvailable() {
        if(delegate != null) {
            return delegate.isAvailable();
        }
        return false;
    }
    @Override
    public int getType() {
        return index;
    }
    public boolean isSelf() {
        // Without an account nothing counts as self. Otherwise, a match of the participant JID's
        // bare form against the username, or of the user name against the status text, is enough.
        if (account == null) {
            return false;
        }
        return participantJid != null && participantJid.toBareJid().equals(account.getUsername())
                || userName != null && userName.equals(account.getStatusText());
    }
    public boolean hasDelegate() {
        return delegate != null;
    }

}
