package app.ui.helpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Text avatars (initials on a colour) made so far, one entry per text and colour.
 */
public class AvatarCache {

    private static final AvatarCache instance = new AvatarCache();

    private final Map<String, Entry> entries = new HashMap<String, Entry>();

    public static AvatarCache getInstance() {
        return instance;
    }

    public synchronized Entry getOrCreateEntry(String text, int color) {
        String key = color + ":" + text;
        Entry entry = entries.get(key);
        if (entry == null) {
            entry = new Entry(text, color);
            entries.put(key, entry);
        }
        return entry;
    }

    public static class Entry {
        public final String text;
        public final int color;

        Entry(String text, int color) {
            this.text = text;
            this.color = color;
        }
    }
}
