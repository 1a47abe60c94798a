/*
 * Turns the loaded phonebook into chat contacts. Each verified phone number is normalized and
 * joined with the given domain into a Jid. That Jid is posted to the contacts manager unless it
 * already has a session or is the own account. register returns how many were posted; a lookup
 * failure ends the scan but still returns the count reached so far.
 */
package unnamed;

import java.util.Enumeration;
import java.util.List;
import sasl.Jid;

public class SubscriptionCreator implements RegistrarProvider {
    private final PhonebookRegistrar registrar;
    private final ContactsManager repository;

    public SubscriptionCreator(PhonebookRegistrar registrar, ContactsManager repository) {
        // Both collaborators are required, and a null one fails at once with a message naming it.
        if (registrar == null)
            throw new NullPointerException(getClass().getName() + ".<init> - repository");
        if (repository == null)
            throw new NullPointerException(getClass().getName() + ".<init> - contactsManager");

        this.registrar = registrar;
        this.repository = repository;
    }

    @Override
    public int register(String route, List<String> chat) {
        // Calling before the registrar has loaded is an error, not an empty result.
        if (!registrar.isLoaded())
            throw new IllegalStateException(getClass().getName() + ".createSubscriptions - repository not loaded");

        int total = 0;

        try {
            // The Integer.MAX_VALUE limit leaves the number of entries uncapped.
            Enumeration<Contact3> entries = registrar.lookupEntries("", Integer.MAX_VALUE, null);

            while (entries.hasMoreElements()) {
                Contact3 entry = entries.nextElement();

                for (PhoneContact phone : entry.getPhones()) {
                    if (!phone.isVerified())
                        continue;

                    // Example: normalized digits N and route D give the Jid N@D.
                    String jidStr = util.PhoneNormalizer.normalize(registrar.getFirstRoute(), phone.getPhone()) + "@" + route;
                    Jid contactJid = new Jid(jidStr);

                    // skip known contacts and the own account
                    if (repository.openSession(contactJid) != null || repository.getCurrentAccount().getUsername().equals(contactJid.toBareJid()))
                        continue;

                    // The full name and chat list are passed along; total counts each posted
                    // number, so a person with two verified numbers adds two.
                    repository.postMessages(contactJid, entry.getFullName(), chat);
                    ++total;
                }
            }

            return total;
        } catch (LookupException xmE) {
            // The partial count is returned, and posts already made are not undone.
            return total;
        }

    }

    @Override
    public PhonebookRegistrar getRegistrar() {
        return registrar;
    }
}
