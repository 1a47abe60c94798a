package storage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** The record store the settings, contacts, avatars and indices live in: ids, enumeration, reopen and its errors. */
public class FileRecordStoreTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private static List<Integer> ids(ByteSink store) throws RecordStoreException {
        List<Integer> ids = new ArrayList<>();
        for (RecordCursor c = store.enumerateRecords(null, null, false); c.hasNext(); ) {
            ids.add(c.nextRecordId());
        }
        return ids;
    }

    private static void expectFailure(Class<? extends RecordStoreException> type, Op op) throws Exception {
        try {
            op.run();
            fail("expected " + type.getSimpleName());
        } catch (RecordStoreException e) {
            assertEquals(type, e.getClass());
        }
    }

    interface Op {
        void run() throws Exception;
    }

    @Test
    public void recordsKeepTheirIdsThroughWritesDeletesAndReopens() throws Exception {
        ByteSink store = new FileRecordStoreFactory(dir.getRoot()).openStore("Contacts1dat", true);
        for (int i = 1; i <= 40; i++) {
            assertEquals(i, store.addRecord(("page " + i).getBytes(), 0, ("page " + i).length()));
        }
        for (int i = 1; i <= 40; i++) {
            if (i % 4 != 1) {
                store.setRecord(i, ("again " + i).getBytes(), 0, ("again " + i).length());
            }
        }
        store.deleteRecord(40);
        store.deleteRecord(2);

        // a new process: the log is replayed (and compacted), ids are never given out twice
        FileRecordStoreFactory factory = new FileRecordStoreFactory(dir.getRoot());
        store = factory.openStore("Contacts1dat", false);
        assertEquals(38, store.count());
        assertEquals(Arrays.asList(1, 3, 4), ids(store).subList(0, 3));
        assertArrayEquals("page 5".getBytes(), store.getRecord(5));
        assertArrayEquals("again 39".getBytes(), store.getRecord(39));
        assertEquals(41, store.addRecord(new byte[4096], 0, 4096));
        byte[] buffer = new byte[4096];
        assertEquals(7, store.getRecord(3, buffer, 10));
        assertEquals("again 3", new String(buffer, 10, 7));
        assertArrayEquals(new String[] {"Contacts1dat"}, factory.listStores());

        // errors: a deleted or missing record, a missing store, a handle of a deleted store
        final ByteSink open = store;
        expectFailure(InvalidRecordEnumerationException.class, () -> open.getRecord(2));
        expectFailure(InvalidRecordEnumerationException.class, () -> open.setRecord(99, buffer, 0, 1));
        expectFailure(RecordStoreException.class, () -> factory.openStore("Avatars1idx", false));
        factory.deleteStore("Contacts1dat");
        expectFailure(RecordStoreNotOpenException.class, () -> open.count());
        expectFailure(RecordStoreException.class, () -> factory.deleteStore("Contacts1dat"));
        assertEquals(0, factory.listStores().length);
    }

    @Test
    public void aWriteCutShortLosesOnlyThatRecord() throws Exception {
        ByteSink store = new FileRecordStoreFactory(dir.getRoot()).openStore("Config", true);
        store.addRecord("settings".getBytes(), 0, 8);
        store.addRecord("accounts".getBytes(), 0, 8);
        File file = new File(dir.getRoot(), "Config.rms");
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(raf.length() - 3);
        }
        store = new FileRecordStoreFactory(dir.getRoot()).openStore("Config", false);
        assertEquals(Arrays.asList(1), ids(store));
        assertArrayEquals("settings".getBytes(), store.getRecord(1));
        assertEquals(2, store.addRecord("accounts".getBytes(), 0, 8));
        assertArrayEquals("accounts".getBytes(),
                new FileRecordStoreFactory(dir.getRoot()).openStore("Config", false).getRecord(2));
    }
}
