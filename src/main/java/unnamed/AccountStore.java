/*
 * Saves, loads and removes Envelope records by name and subkey.
 */
package unnamed;

import app.xmpp.Envelope;

public interface AccountStore {
    void save(Envelope record, String name, String subkey);

    Envelope load(String name, String subkey);

    void remove(String name);
}
