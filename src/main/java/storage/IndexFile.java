package storage;

import java.util.Enumeration;
import java.util.Hashtable;

import unnamed.BTreeNode;
import unnamed.BTreeStore;
import unnamed.KeyInsertException;

/**
 * A B-tree kept in a record store: record 1 holds the id of the root node, every other record holds one node.
 * Between open() and close() (or beginBatch/endBatch, lock/unlock) nodes are kept in memory and written at the end.
 */
public class IndexFile implements BTreeStore {
    private static final int ORDER = 16;
    private static final int HEADER_ID = 1;

    private final RecordStoreFactory factory;
    private final String name;
    private ByteSink store;
    private int batchDepth;
    private final Hashtable<Long, BTreeNode> cache = new Hashtable<Long, BTreeNode>();

    public IndexFile(RecordStoreFactory factory, String name) throws RecordStoreException {
        this.factory = factory;
        this.name = name;
        store = factory.openStore(name, true);
    }

    public static void deleteIndex(RecordStoreFactory factory, String name) {
        RecordStoreUtil.delete(factory, name);
    }

    public synchronized void open() {
        try {
            store = factory.openStore(name, true);
        } catch (RecordStoreException e) {
            throw new IllegalStateException("IndexFile::open " + name + ": " + e);
        }
        batchDepth++;
    }

    // Ends a batch: the nodes changed in it are written.
    public synchronized void close() {
        if (batchDepth > 0 && --batchDepth > 0) {
            return;
        }
        try {
            for (Enumeration<BTreeNode> nodes = cache.elements(); nodes.hasMoreElements(); ) {
                write(nodes.nextElement());
            }
        } catch (RecordStoreException e) {
            throw new IllegalStateException("IndexFile::close " + name + ": " + e);
        } finally {
            cache.clear();
            RecordStoreUtil.close(store);
        }
    }

    public void beginBatch() {
        open();
    }

    public void endBatch() {
        close();
    }

    public void lock() {
        open();
    }

    public void unlock() {
        close();
    }

    private static int idOf(long nodeId) {
        return (int) (nodeId & 0x7FFFFFFFFFFFFFFFL);
    }

    private void store(BTreeNode node) throws RecordStoreException {
        if (batchDepth > 0) {
            cache.put(new Long(idOf(node.getRecordId().longValue())), node);
        } else {
            write(node);
        }
    }

    private void write(BTreeNode node) throws RecordStoreException {
        byte[] data = node.getData();
        store.setRecord(idOf(node.getRecordId().longValue()), data, 0, data.length);
    }

    private void setRoot(long nodeId) throws RecordStoreException {
        byte[] header = new byte[8];
        for (int i = 7; i >= 0; i--) {
            header[i] = (byte) nodeId;
            nodeId >>= 8;
        }
        if (store.count() == 0) {
            store.addRecord(header, 0, header.length);
        } else {
            store.setRecord(HEADER_ID, header, 0, header.length);
        }
    }

    @Override
    public synchronized BTreeNode newNode() {
        try {
            if (store.count() == 0) {
                // keep record 1 for the header
                setRoot(0);
            }
            int id = store.addRecord(null, 0, 0);
            BTreeNode node = new BTreeNode(this, new Long(id), ORDER);
            store(node);
            return node;
        } catch (RecordStoreException e) {
            throw new IllegalStateException("IndexFile::newNode " + name + ": " + e);
        }
    }

    @Override
    public synchronized BTreeNode rootNode(boolean forWrite) {
        try {
            if (store.count() == 0) {
                BTreeNode root = newNode();
                setRoot(root.getRecordId().longValue());
                return root;
            }
            byte[] header = store.getRecord(HEADER_ID);
            long rootId = 0;
            for (int i = 0; i < 8; i++) {
                rootId = (rootId << 8) | (header[i] & 0xFF);
            }
            return loadNode(rootId);
        } catch (RecordStoreException e) {
            throw new IllegalStateException("IndexFile::rootNode " + name + ": " + e);
        }
    }

    @Override
    public synchronized void writeNode(BTreeNode node) {
        try {
            store(node);
            setRoot(node.getRecordId().longValue());
        } catch (RecordStoreException e) {
            throw new IllegalStateException("IndexFile::writeNode " + name + ": " + e);
        }
    }

    // Nodes are stored in place, so they never move to another record.
    @Override
    public synchronized void releaseNode(BTreeNode node) throws KeyInsertException {
        try {
            store(node);
        } catch (RecordStoreException e) {
            throw new IllegalStateException("IndexFile::releaseNode " + name + ": " + e);
        }
    }

    @Override
    public synchronized void freeNode(long currentRecordId) {
        try {
            cache.remove(new Long(idOf(currentRecordId)));
            store.deleteRecord(idOf(currentRecordId));
        } catch (RecordStoreException e) {
            throw new IllegalStateException("IndexFile::freeNode " + name + ": " + e);
        }
    }

    @Override
    public synchronized BTreeNode loadNode(long matchedId) {
        int id = idOf(matchedId);
        BTreeNode cached = cache.get(new Long(id));
        if (cached != null) {
            return cached;
        }
        try {
            BTreeNode node = new BTreeNode(this, new Long(id), ORDER, store.getRecord(id));
            if (batchDepth > 0) {
                cache.put(new Long(id), node);
            }
            return node;
        } catch (RecordStoreException e) {
            throw new IllegalStateException("IndexFile::loadNode " + name + ": " + e);
        }
    }
}
