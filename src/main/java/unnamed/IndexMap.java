package unnamed;

// A small hash map over HashEntry buckets.
public class IndexMap {
    private HashEntry[] buckets = new HashEntry[16];
    private int size;

    private int indexOf(int hash, int length) {
        return (hash & 0x7FFFFFFF) % length;
    }

    public Object get(Object key) {
        int hash = key.hashCode();
        for (HashEntry e = buckets[indexOf(hash, buckets.length)]; e != null; e = e.next) {
            if (e.hash == hash && e.key.equals(key)) {
                return e.value;
            }
        }
        return null;
    }

    public Object put(Object key, Object value) {
        int hash = key.hashCode();
        int index = indexOf(hash, buckets.length);
        for (HashEntry e = buckets[index]; e != null; e = e.next) {
            if (e.hash == hash && e.key.equals(key)) {
                Object old = e.value;
                e.value = value;
                return old;
            }
        }
        if (size >= buckets.length * 3 / 4) {
            HashEntry[] old = buckets;
            buckets = new HashEntry[old.length * 2];
            for (HashEntry head : old) {
                for (HashEntry e = head; e != null; ) {
                    HashEntry next = e.next;
                    int i = indexOf(e.hash, buckets.length);
                    e.next = buckets[i];
                    buckets[i] = e;
                    e = next;
                }
            }
            index = indexOf(hash, buckets.length);
        }
        HashEntry entry = new HashEntry(hash, key, value);
        entry.next = buckets[index];
        buckets[index] = entry;
        size++;
        return null;
    }

    public Object remove(Object key) {
        int hash = key.hashCode();
        int index = indexOf(hash, buckets.length);
        HashEntry prev = null;
        for (HashEntry e = buckets[index]; e != null; prev = e, e = e.next) {
            if (e.hash == hash && e.key.equals(key)) {
                if (prev == null) {
                    buckets[index] = e.next;
                } else {
                    prev.next = e.next;
                }
                size--;
                return e.value;
            }
        }
        return null;
    }

    public int size() {
        return size;
    }

    public Object[] keyArray() {
        Object[] keys = new Object[size];
        int i = 0;
        for (HashEntry head : buckets) {
            for (HashEntry e = head; e != null; e = e.next) {
                keys[i++] = e.key;
            }
        }
        return keys;
    }
}
