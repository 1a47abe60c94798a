package storage;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Record stores in a directory, one file per store. An open store is shared by every caller that opens
 * the same name.
 */
public class FileRecordStoreFactory implements RecordStoreFactory {
    private static final String SUFFIX = ".rms";

    private final File dir;
    private final Hashtable<String, FileRecordStore> open = new Hashtable<String, FileRecordStore>();

    public FileRecordStoreFactory(File dir) {
        this.dir = dir;
    }

    private File fileOf(String name) {
        return new File(dir, name + SUFFIX);
    }

    @Override
    public synchronized ByteSink openStore(String name, boolean createIfNecessary) throws RecordStoreException {
        File file = fileOf(name);
        FileRecordStore store = open.get(name);
        if (store != null && file.exists()) {
            return store;
        }
        if (store != null) {
            // the file was removed behind our back (data wiped)
            store.markDeleted();
            open.remove(name);
        }
        if (!file.exists() && !createIfNecessary) {
            throw new RecordStoreException("record store " + name + " not found");
        }
        if (!dir.exists() && !dir.mkdirs()) {
            throw new RecordStoreException("cannot create " + dir);
        }
        store = new FileRecordStore(file);
        open.put(name, store);
        return store;
    }

    @Override
    public synchronized String[] listStores() {
        List<String> names = new ArrayList<String>();
        String[] files = dir.list();
        if (files != null) {
            for (String f : files) {
                if (f.endsWith(SUFFIX)) {
                    names.add(f.substring(0, f.length() - SUFFIX.length()));
                }
            }
        }
        return names.toArray(new String[names.size()]);
    }

    @Override
    public synchronized void deleteStore(String name) throws RecordStoreException {
        FileRecordStore store = open.remove(name);
        if (store != null) {
            store.markDeleted();
        }
        File file = fileOf(name);
        if (!file.exists()) {
            throw new RecordStoreException("record store " + name + " not found");
        }
        if (!file.delete()) {
            throw new RecordStoreException("cannot delete record store " + name);
        }
    }
}
