package unnamed;

/**
 * Implemented by data storage services that provide btree nodes.
 */
public interface BTreeStore {
    /**
     * BTree calls newNode for a fresh root, then writeNode to persist it.
     */
    BTreeNode newNode();
    BTreeNode rootNode(boolean forWrite);
    void writeNode(BTreeNode node);
    void releaseNode(BTreeNode node) throws KeyInsertException;
    void freeNode(long currentRecordId);
    BTreeNode loadNode(long matchedId);
}
