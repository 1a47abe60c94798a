/*
 * Wraps a node store as an index from byte-array keys to Long record ids and keeps the current
 * root node. Lookups descend from the root through child pointers until a record id is found. An
 * insert first grows a new root when the root is full, and a removal reloads the root from the
 * store.
 */
package unnamed;

public class BTree {
    private BTreeStore store;
    private BTreeNode currentNode;

    public BTree(final BTreeStore store) {
        if (store == null) throw new NullPointerException("BTree::ctor - store");
        this.store = store;
        this.currentNode = store.rootNode(true);
    }

    public Long get(final byte[] key) {
        return find(currentNode, key);
    }

    /**
     * Recurses once per child pointer, loading that child from the store, and returns the first
     * value that is not a child pointer.
     */
    private Long find(final BTreeNode node, final byte[] key) {
        final Long childId = node.findRecordId(key);
        if (BTreeNode.isChildPointer(childId)) {
            // Found a child pointer. Find that child and continue looking from there.
            return find(store.loadNode(childId.longValue()), key);
        }
        // Return an actual record id.
        return childId;
    }

    public void put(final byte[] key, final Long value) {
        putRange(key, 0, key.length, value);
    }

    public void putRange(final byte[] key, final int rangeStart, final int rangeLength, final Long value) {
        // Copies only the given slice into a new array, so the tree never holds the caller's
        // array; a slice past its end throws.
        final byte[] adjustedKey = new byte[rangeLength];
        System.arraycopy(key, rangeStart, adjustedKey, 0, adjustedKey.length);

        if (currentNode.isFull()) {
            // Insert a new parent in the tree.
            final BTreeNode existingRoot = currentNode;
            currentNode = store.newNode();
            currentNode.setLeaf(false);
            currentNode.setLeftChild(existingRoot.getRecordId());
            existingRoot.splitChild(currentNode);
            store.writeNode(currentNode);
        }
        currentNode.insert(adjustedKey, value);
    }

    public void remove(final byte[] key) {
        currentNode.remove(key);
        currentNode = store.rootNode(false);
    }

    public void traverse(final ResponseHandler responseHandler) {
        currentNode.visitAll(responseHandler);
    }

    public void traverseFrom(final byte[] comparable, final ResponseHandler responseHandler) {
        currentNode.visitFrom(comparable, responseHandler);
    }
}
