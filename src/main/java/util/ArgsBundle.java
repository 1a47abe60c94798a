package util;

import java.util.HashMap;

/**
 * The named arguments handed to a route (RequestState options).
 */
public class ArgsBundle {
    private final HashMap<String, Object> values = new HashMap<String, Object>();

    public ArgsBundle put(String key, Object value) {
        values.put(key, value);
        return this;
    }

    public Object get(String key, Object defaultValue) {
        return values.containsKey(key) ? values.get(key) : defaultValue;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return (Boolean) get(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return (Integer) get(key, defaultValue);
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }
}
