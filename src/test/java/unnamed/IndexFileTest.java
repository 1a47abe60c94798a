package unnamed;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.ArrayList;
import java.util.List;

import storage.FileRecordStoreFactory;
import storage.IndexFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The disk B-tree the record-store indices rest on: splits, deletes and prefix search, written and read again. */
public class IndexFileTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private static byte[] key(int i) {
        return String.format("name%04d", i).getBytes();
    }

    private static List<String> from(BTree tree, String prefix) {
        final List<String> keys = new ArrayList<>();
        tree.traverseFrom(prefix.getBytes(), new ResponseHandler() {
            @Override
            public void onResponse(byte[] data) {
                keys.add(new String(data));
            }
        });
        return keys;
    }

    private BTree reopen() throws Exception {
        return new BTree(new IndexFile(new FileRecordStoreFactory(dir.getRoot()), "Testidx"));
    }

    @Test
    public void manyKeysSplitAndMergeNodesAndSurviveAReopen() throws Exception {
        IndexFile file = new IndexFile(new FileRecordStoreFactory(dir.getRoot()), "Testidx");
        BTree tree = new BTree(file);
        // a batch (as the phone-book indexing writes), keys in an order that splits inner nodes too
        file.beginBatch();
        for (int i = 0; i < 1500; i++) {
            int k = (i * 7919) % 1500;
            tree.put(key(k), (long) k);
        }
        file.endBatch();
        // one at a time outside a batch (as contacts are deleted): leaves merge and the root shrinks
        for (int k = 0; k < 1500; k++) {
            if (k % 3 != 0) {
                tree.remove(key(k));
            }
        }

        tree = reopen();
        for (int k = 0; k < 1500; k++) {
            if (k % 3 == 0) {
                assertEquals(Long.valueOf(k), tree.get(key(k)));
            } else {
                assertNull(tree.get(key(k)));
            }
        }
        // search-as-you-type: every key from the prefix on, in order
        List<String> hits = from(tree, "name014");
        assertEquals("name0141", hits.get(0));
        assertEquals(java.util.Arrays.asList("name0141", "name0144", "name0147"), hits.subList(0, 3));
        assertEquals(500, from(tree, "").size());

        for (int k = 0; k < 1500; k += 3) {
            tree.remove(key(k));
        }
        tree = reopen();
        assertEquals(0, from(tree, "").size());
        tree.put(key(7), 7L);
        assertEquals(Long.valueOf(7), reopen().get(key(7)));
    }
}
