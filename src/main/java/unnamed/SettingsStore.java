/*
 * Saves string values under a name and subkey, and loads or deletes them as header maps.
 */
package unnamed;

import java.util.HashMap;

public interface SettingsStore {
    void save(String key, String name, String subkey, String value);

    HashMap<String, String> loadHeaders(String name, String subkey);

    void deleteHeaders(String name);
}
