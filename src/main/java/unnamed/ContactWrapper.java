package unnamed;

import app.xmpp.Packet;
import sasl.Jid;

public class ContactWrapper implements Contact2 {
    private Account2 contact;

    public ContactWrapper(Account2 contact) {
        this.contact = contact;
    }

    @Override
    public Jid getJid() {
        return new Jid(this.contact.getUsername() + '/' + this.contact.getClientId());
    }

    @Override
    public String getDisplayName() {
        return this.contact.getEffectiveDisplayName();
    }

    @Override
    public int getType() {
        throw new UnsupportedOperationException("getStatus::" + this.getClass().getSimpleName());
    }

    @Override
    public String getAddress() {
        return contact.getStatusText();
    }

    @Override
    public long getLastActive() {
        throw new UnsupportedOperationException("getStatus::" + this.getClass().getSimpleName());
    }

    @Override
    public boolean isBlocked() {
        return (this.contact.statusText != null);
    }

    @Override
    public boolean isSelected() {
        throw new UnsupportedOperationException("getStatus::" + this.getClass().getSimpleName());
    }

    @Override
    public Packet getPresence() {
        return this.contact.getStatusInfo();
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean isOwner() {
        return false;
    }

    @Override
    public Account2 getAccount() {
        return null;
    }
}
