package unnamed;

import java.util.HashMap;

public interface SettingsStore {
    void save(String key, String name, String subkey, String value);

    HashMap<String, String> load(String name, String subkey);

    void remove(String name);
}
