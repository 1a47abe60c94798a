package storage;

public class RecordStoreUtil {
    // Deletes the store if it exists.
    public static void delete(RecordStoreFactory factory, String name) {
        try {
            factory.deleteStore(name);
        } catch (RecordStoreException e) {
            // not there
        }
    }

    // Creates the store if it is missing.
    public static void ensureExists(RecordStoreFactory factory, String name) throws RecordStoreException {
        factory.openStore(name, true).close();
    }

    public static void close(ByteSink store) {
        if (store == null) {
            return;
        }
        try {
            store.close();
        } catch (RecordStoreException e) {
            // already closed
        }
    }
}
