/*
 * Turns objects into byte records with ObjectSerializer and reads them back by a string key, using
 * record stores opened through a RecordStoreFactory. Writes go put, then putBytes, then
 * writeEntry; reads go through get. Both choose a path by whether the shared store field is set.
 * With a shared store, keys map to record ids through the two IndexMap fields, and the whole key
 * table is rewritten into record storeId after each key change. Without it, each key names its own
 * store from the factory, which holds a single record.
 */
package app.cache;

import storage.ByteSink;
import storage.RecordCursor;
import storage.RecordStoreException;
import storage.RecordStoreFactory;
import storage.RecordStoreNotOpenException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import unnamed.Codec;
import unnamed.IndexMap;
import unnamed.ObjectSerializer;

public class ObjectStore {
    private String storeName;
    private RecordStoreFactory factory;
    private ByteSink store = null;
    private boolean reopenOnUse;

    private final IndexMap keyIndex = null;
    private final IndexMap indexKeys = null;
    private final int storeId;

    static Codec codec = new Codec();

    public ObjectStore() {
        storeId = -1;
    }

    public void setFactory(RecordStoreFactory factory) {
        this.factory = factory;
    }

    /**
     * Looks the key up in keyIndex and returns its record id; -1 is the not-found value that
     * writeEntry and get test for.
     */
    public int indexOf(String lastSelect)
    {
        Integer persisted = (Integer)keyIndex.get(lastSelect);
        if (persisted != null) {
            return persisted.intValue();
        }
        return -1;
    }

    /**
     * Updates both maps, then writes the whole key table as a count followed by a UTF key and int
     * id per entry, so keys "a" to 3 and "b" to 5 give 2, "a", 3, "b", 5, and the result
     * overwrites record storeId. The full table is rewritten on every call, so its cost grows with
     * the number of keys.
     */
    private void addKeyEntry(int id, String key) throws java.io.IOException, RecordStoreException {
        Integer intId = new Integer(id);
        keyIndex.put(key, intId);
        indexKeys.put(intId, key);

        Object[] keys = keyIndex.keyArray();
        ByteArrayOutputStream keysBaos = new ByteArrayOutputStream();
        DataOutputStream keysDos = new DataOutputStream(keysBaos);

        keysDos.writeInt(keyIndex.size());
        for (int i = 0; i < keys.length; i++) {
            String keyString = (String)keys[i];
            Integer value = (Integer)keyIndex.get(keyString);

            keysDos.writeUTF(keyString);
            keysDos.writeInt(value.intValue());
        }

        byte[] keyData = keysBaos.toByteArray();
        store.setRecord(storeId, keyData, 0, keyData.length);

        keysDos.close();
        keysBaos.close();
    }

    /**
     * Serializes o into an in-memory byte array first, so nothing reaches the store if
     * serialization throws.
     */
    public void put(Object o, String filename) throws java.io.IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        ObjectSerializer.writeObject(o, dos);

        byte[] data = baos.toByteArray();
        dos.close();
        baos.close();

        putBytes(filename, data);
    }

    private void putBytes(final String key, final byte[] data) throws java.io.IOException {
        writeEntry(key, null, data);
    }

    /**
     * A non-null oldName renames and overwrites: the record keeps oldId and gets the new bytes and
     * newName, and nothing is written if oldName is unknown. A null oldName appends a new record
     * under newName.
     */
    private void writeEntry(String newName, String oldName, byte[] entry) throws java.io.IOException {
        try {
            if (store != null) {
                reopenIfNeeded();
                if (oldName != null) {
                    final int oldId = indexOf(oldName);
                    final Integer oldIntId = new Integer(oldId);
                    if (oldId != -1) {
                        // Renaming onto a key held by another record is refused, but newName equal
                        // to oldName is allowed so an entry can be overwritten in place.
                        if ((indexOf(newName) != -1) && (!newName.equals(oldName))) {
                            throw new IOException("key already used");
                        }
                        // The old mapping is dropped before addKeyEntry adds newName, so one id
                        // never has two names in the tables.
                        keyIndex.remove(oldName);
                        indexKeys.remove(oldIntId);

                        store.setRecord(oldId, entry, 0,entry.length);
                        addKeyEntry(oldId, newName);
                    }
                } else {
                    if (indexOf(newName) != -1) {
                        throw new IOException("key already used");
                    }
                    addKeyEntry(store.addRecord(entry, 0,entry.length), newName);
                }
            } else {
                // Here the key is the store name and the create flag is true. The first record id
                // is reused, so the store keeps a single record that is overwritten each time.
                ByteSink frs = factory.openStore(newName, true);
                RecordCursor rs = frs.enumerateRecords(null, null, false);
                int lastIndex;
                if (rs.hasNext()) {
                    lastIndex = rs.nextRecordId();
                } else {
                    lastIndex = -1;
                }
                rs.destroy();

                // -1 means the store was empty, so a record is added; otherwise the first
                // enumerated record is replaced.
                if (lastIndex == -1) {
                    frs.addRecord(entry, 0, entry.length);
                } else {
                    frs.setRecord(lastIndex, entry, 0, entry.length);
                }

                frs.close();
            }
        } catch (RecordStoreException rse) {
            // RecordStoreException becomes an IOException carrying its text, so callers handle one
            // exception type.
            throw new IOException(rse.toString());
        }
    }

    /**
     * On the shared store an unknown key throws an IOException that names the key. Otherwise the
     * key's own store is opened without creating it and its first record is read. The bytes are
     * then deserialized.
     */
    public Object get(String filename) throws java.io.IOException {
        ByteSink frs = null;
        byte[] data;
        try {
            if (store != null) {
                reopenIfNeeded();
                final int id = indexOf(filename);
                if (id == -1) {
                    throw new IOException(filename + " is unknown");
                }
                data = store.getRecord(id);
            } else {
                frs = factory.openStore(filename, false);
                RecordCursor re = frs.enumerateRecords(null, null, false);
                data = re.nextRecord();
                re.destroy();
            }
        } catch (RecordStoreException rse) {
            throw new IOException(rse.toString());
        } finally {
            // Closes the per-key store on both success and failure. RecordStoreNotOpenException is
            // ignored; any other close error is rethrown as an IOException, which replaces an
            // exception already in flight.
            if (frs != null) {
                try {
                    frs.close();
                } catch (RecordStoreNotOpenException e) {

                    // Already closed;
                } catch (RecordStoreException rse) {
                    throw new IOException(rse.toString());
                }
            }
        }

        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        return ObjectSerializer.readObject(dis);
    }

    /**
     * When reopenOnUse is set, replaces store with a newly opened store named storeName before
     * each shared-store access, with the create flag true.
     */
    private void reopenIfNeeded() throws java.io.IOException {
        if ((reopenOnUse) && (store != null)) {
            try {
                store = factory.openStore(storeName, true);
            } catch (Exception e) {
                throw new IOException(e.toString());
            }
        }
    }
}
