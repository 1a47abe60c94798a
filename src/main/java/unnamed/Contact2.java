/*
 * Read-only view of a contact: identity, owning account, status flags, activity time, type and
 * presence packet.
 */
package unnamed;

import app.xmpp.Packet;
import sasl.Jid;

public interface Contact2 {
    String getDisplayName();
    Jid getJid();
    Account2 getAccount();
    String getAddress();
    boolean isSelected();
    boolean isOwner();
    boolean isBlocked();
    long getLastActive();
    boolean isAvailable();
    int getType();
    Packet getPresence();
}
