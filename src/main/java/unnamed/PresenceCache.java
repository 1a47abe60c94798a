package unnamed;

import sasl.Jid;
import app.xmpp.Packet;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Simple storage class for presence values.
 */
public class PresenceCache {

    /**
     * Keyed by the bare Jid's bytes in a ByteKey. Each value is either a single Packet or a
     * Packet[] of two or more, and values switch between the two forms as presences arrive and
     * leave.
     */
    private Hashtable entries = new Hashtable();

    /**
     * Creates a new instance of {@link PresenceCache} with presence hashtable
     */
    public PresenceCache() {

    }

    /**
     * Gets the presences associated with the specified jid
     *
     * @param jid the jid
     * @return the presences
     */
    public synchronized Packet[] getPresences(Jid jid) {

        // getBytes uses the platform default charset. forEachPresence decodes keys with the same
        // default, so the round trip depends on both using it.
        byte[] key = jid.toBareJid().getBytes();

        Object value = entries.get(new ByteKey(key));
        if (value == null) {
            return new Packet[0];
        }

        if (value instanceof Packet) {
            return new Packet[]{(Packet) value};
        }

        // The stored array is copied before sorting, so the cached order is kept and callers
        // cannot change the cache.
        Packet[] entries = (Packet[]) value;
        Packet[] results = new Packet[entries.length];

        // Copy the array and sort
        System.arraycopy(entries, 0, results, 0, entries.length);
        Arrays.sort(results, new Packet.ByOrder());

        return results;
    }

    /**
     * Puts a new presence into the cache
     *
     * @param jid      the jid associated with the presence
     * @param presence the presence
     */
    public synchronized void putPresence(Jid jid, Packet presence) {

        ByteKey key = new ByteKey(jid.toBareJid().getBytes());
        // Available presences are added or replaced; any other presence removes its equal entry.
        if (presence.isAvailable()) {
            addEntry(key, presence);

        } else {
            removeEntry(key, presence);

        }
    }

    /**
     * Removes presences associated with the specified jid
     *
     * @param jid the jid
     */
    public synchronized void removePresence(Jid jid) {

        // Drops every presence held for the bare Jid.
        byte[] key = jid.toBareJid().getBytes();

        entries.remove(new ByteKey(key));
    }

    private void addEntry(ByteKey key, Packet presence) {

        Object value = entries.get(key);
        if (value == null) {
            entries.put(key, presence);

        } else if (value instanceof Packet) {

            Packet storedPresence = (Packet) value;
            // An equal presence, by Packet.equals, replaces the stored one. A different presence
            // turns the entry into a two-element array.
            if (presence.equals(storedPresence)) {
                entries.put(key, presence);
            } else {
                entries.put(key, new Packet[]{storedPresence, presence});
            }

        } else {

            Packet[] current = (Packet[]) value;
            int i;
            for (i = 0; i < current.length; i++) {
                if (presence.equals(current[i])) {
                    // Replaced in place. Callers only ever receive copies, so they cannot see this
                    // change.
                    current[i] = presence;
                    break;
                }
            }

            // No equal entry was found, so the presence is appended. For example, 3 entries grow
            // to a new array of 4.
            if (i == current.length) {
                Packet[] newEntry = new Packet[current.length + 1];
                System.arraycopy(current, 0, newEntry, 0, current.length);
                newEntry[current.length] = presence;
                entries.put(key, newEntry);
            }
        }
    }

    private void removeEntry(ByteKey key, Packet presence) {

        Object value = entries.get(key);
        if (value instanceof Packet) {

            if (presence.equals((Packet) value)) {
                entries.remove(key);
            }

        } else if (value instanceof Packet[]) {

            Packet[] current = (Packet[]) value;
            // Removing one of two entries collapses the array back to a single Packet, so arrays
            // never hold fewer than two.
            if (current.length == 2) {

                // Remove and no longer a array
                if (presence.equals(current[0])) {
                    entries.put(key, current[1]);

                } else if (presence.equals(current[1])) {
                    entries.put(key, current[0]);

                }

            } else {

                // Look for the entry to remove
                int i;
                for (i = 0; i < current.length; i++) {
                    if (presence.equals(current[i])) {
                        break;
                    }
                }

                // For example, with length 4 and i = 1, entry 0 is copied, then entries 2 to 3
                // move to positions 1 to 2. With i = 3 the second copy is skipped because i equals
                // the new length of 3.
                if (i < current.length) {
                    Packet[] newEntry = new Packet[current.length - 1];
                    if (i > 0) {
                        System.arraycopy(current, 0, newEntry, 0, i);
                    }

                    if (i < newEntry.length) {
                        System.arraycopy(current, i + 1, newEntry, i, newEntry.length - i);
                    }
                    entries.put(key, newEntry);
                }
            }
        }
    }

    /**
     * Invokes the visitor for every presence in the cache
     *
     * @param visitor the visitor
     */
    public synchronized void forEachPresence(SessionStep visitor) {

        // Only the first presence after sorting by Packet.ByOrder reaches the visitor. The nested
        // call to getPresences re-enters this object's monitor, which the current thread already
        // holds.
        for (Enumeration enumeration = entries.keys(); enumeration.hasMoreElements(); ) {

            ByteKey key = (ByteKey) enumeration.nextElement();
            Jid jid = new Jid(new String(key.data));
            Packet[] presences = getPresences(jid);
            if (presences.length > 0) {
                visitor.next(jid, presences[0]);
            }
        }
    }
}
