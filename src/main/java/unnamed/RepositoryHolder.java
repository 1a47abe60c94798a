/*
 * Holder of a phonebook registrar: attach it with an observer, request refreshes, read the last
 * timestamp and receive notifications.
 */
package unnamed;

import net.jalvovia.ByteCountListener;

public interface RepositoryHolder {
    void refresh(boolean pushToServer);

    long getTimestamp();

    void attach(PhonebookRegistrar repo, ByteCountListener observer);

    void onNotify(Object value);

    PhonebookRegistrar getRepository();
}
