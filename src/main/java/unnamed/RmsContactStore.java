/*
 * Keeps contacts in 4096-byte record pages, each page a serialized Vector of contacts, and a BTree
 * index from each bare JID in UTF-8 to its page's record id. The index store is deleted and
 * re-created on first use by walking every stored contact. New contacts go to the tail page until
 * it overflows, when a fresh page becomes the tail. Between beginTransaction and
 * commitTransaction, the tail page's contents stay in memory until commit. All public methods are
 * synchronized on the instance.
 */
package unnamed;

import storage.IndexFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import storage.ByteSink;
import storage.RecordCursor;
import storage.RecordStoreException;
import storage.RecordStoreFactory;
import storage.RecordStoreUtil;
import sasl.Jid;

public class RmsContactStore {
    private final RecordStoreFactory recordStore;

    private IndexFile indexStore;
    private ByteSink dataStore;
    BTree btree;
    private boolean inTransaction = false;
    private int storeId;
    /**
     * Record id of the page new contacts are appended to; -1 means no page has been chosen yet.
     */
    int tailPage;
    /**
     * Unwritten in-transaction contents of the tail page, or null when nothing is pending.
     */
    private Vector pendingBucket = null;

    /**
     * Never written, so it stays all zeros; it is copied in to clear the unused end of pageBuffer
     * before a page is stored.
     */
    private final byte[] emptyBuffer = new byte[4096];
    private final byte[] pageBuffer = new byte[4096];

    public RmsContactStore(final RecordStoreFactory rmsFactory, final Account2 account) {
        recordStore = rmsFactory;
        storeId = account.getAccountKey();
        tailPage = -1;
    }

    private void initializeIndex() {
        if (indexStore != null) return;

        try {
            if (dataStore == null)
                dataStore = recordStore.openStore("Contacts" + storeId + "dat", true);

            // Always re-create the index from the stored contacts.
            RecordStoreUtil.delete(recordStore, "Contacts" + storeId + "idx");
            indexStore = new IndexFile(recordStore, "Contacts" + storeId + "idx");
            btree = new BTree(indexStore);

            try {
                indexStore.open();
                // Each stored contact is passed with its page id to an IndexRebuilder given this
                // store; the index is closed again in finally even if the walk fails.
                enumerateContacts(new IndexRebuilder(this));
            } finally {
                indexStore.close();
            }
        } catch (final RecordStoreException ex) {
            Log2.error("RMSContactStore::initializeIndex", ex);
        }
    }

    public synchronized void beginTransaction() {
        if (inTransaction)
            return;

        initializeIndex();
        indexStore.open();
        inTransaction = true;
    }

    public synchronized void commitTransaction() {
        if (!inTransaction)
            return;

        // The flag is cleared first so that saveBucket writes the tail page through to the record
        // store instead of caching it again.
        this.inTransaction = false;

        if (pendingBucket != null) {
            try {
                saveBucket(dataStore, tailPage, pendingBucket);
                indexStore.close();
            } catch (final RecordStoreException rmsEx) {
                Log2.error("RMSContactStore::commitTransaction", rmsEx);
            } catch (final IOException ex) {
                Log2.error("RMSContactStore::commitTransaction", ex);
            } finally {
                pendingBucket = null;
            }
        }
    }

    public synchronized Contact load(final Jid jid) {
        try {
            initializeIndex();

            // The index is keyed by the bare JID's UTF-8 bytes.
            final Long lookup = btree.get(jid.toBareJid().getBytes("utf-8"));
            if (lookup == null)
                return null;
            final Vector contacts = loadBucket(dataStore, (int)lookup.longValue());
            final Enumeration enumerator = contacts.elements();
            // A page holds several contacts, so it is scanned for the one whose bare JID matches;
            // a null result covers an unindexed JID, no match, and any logged exception.
            while (enumerator.hasMoreElements()) {
                final Contact contact = (Contact)enumerator.nextElement();
                if (contact.getJid().toBareJid().equals(jid.toBareJid()))
                    return contact;
            }
        } catch (final Exception ex) {
            Log2.error("RMSContactStore::load", ex);
        }
        return null;
    }

    public synchronized Contact findByName(final String name) {
        final List<Contact> matches = new ArrayList<Contact>();
        enumerateContacts(new ResponseListener() {
            @Override public void onEvent(final Long id, final Contact contact) {
                if (name.toUpperCase().equals(contact.getName2().toUpperCase()))
                    matches.add(contact);
            }
        });
        // Names are compared upper-cased, and null is returned unless exactly one contact matches,
        // so contacts named Ann and ANN together give null.
        if (matches.size() != 1)
            return null;
        return matches.get(0);
    }

    public synchronized void save(final Contact contact) {
        try {
            initializeIndex();
            final byte[] id = contact.getJid().toBareJid().getBytes("utf-8");
            final Long bucket = btree.get(id);
            if (bucket != null) {
                final Vector contacts = loadBucket(dataStore, (int)bucket.longValue());
                // Removes the first element equal to the contact and appends the new one, so an
                // updated contact moves to the end of its page.
                contacts.removeElement(contact);
                contacts.addElement(contact);
                try {
                    saveBucket(dataStore, (int)bucket.longValue(), contacts);
                } catch (final ArrayIndexOutOfBoundsException ex) {
                    // The updated page no longer fits in 4096 bytes: delete drops the contact from
                    // index and page, so the recursive save finds no entry and appends it to the
                    // tail page.
                    delete(contact);
                    save(contact);
                }
            } else {
                if (tailPage == -1) {
                    // No tail page yet: a new page holding only this contact becomes the tail.
                    final Vector contacts = new Vector();
                    contacts.addElement(contact);
                    tailPage = createBucket(dataStore, contacts);
                } else {
                    final Vector contacts = loadBucket(dataStore, tailPage);
                    contacts.addElement(contact);
                    try {
                        saveBucket(dataStore, tailPage, contacts);
                    } catch (final ArrayIndexOutOfBoundsException ex) {
                        // The tail is full, so a new page with only this contact becomes the tail;
                        // tailPage moves first so saveBucket writes the pending old tail instead
                        // of holding it.
                        final Vector bucketContents = new Vector();
                        bucketContents.addElement(contact);
                        final int oldBucket = tailPage;
                        tailPage = createBucket(dataStore, bucketContents);
                        if (inTransaction && pendingBucket != null) {
                            saveBucket(dataStore, oldBucket, pendingBucket);
                            pendingBucket = null;
                        }
                    }
                }
                btree.put(id, new Long(tailPage));
            }
        } catch (final Exception ex) {
            // Every failure is logged and swallowed; the caller is not told whether the save
            // happened.
            Log2.error("RMSContactStore::save", ex);
        }
    }

    private Vector loadBucket(final ByteSink recordStore, final int bucketId) throws RecordStoreException, IOException {
        // Within a transaction the tail page is served from the pending copy, returned as a fresh
        // Vector so callers' edits change nothing until saved.
        if (inTransaction) {
            if (pendingBucket != null) {
                if (tailPage == bucketId) {
                    return copyVector(pendingBucket);
                }
            }
        }

        final int size = recordStore.getRecord(bucketId, pageBuffer, 0);
        final DataInputStream input = new DataInputStream(new ByteArrayInputStream(pageBuffer, 0, size));
        return (Vector)ObjectSerializer.readObject(input);
    }

    private void saveBucket(final ByteSink recordStore, final int bucketId, final Vector contacts) throws RecordStoreException, IOException {
        final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        final DataOutputStream output = new DataOutputStream(byteStream);
        ObjectSerializer.writeObject(contacts, output);
        // Oversized pages throw ArrayIndexOutOfBoundsException, which save treats as the signal
        // that a page is full.
        if (byteStream.size() > 4096)
            throw new ArrayIndexOutOfBoundsException();

        // Within a transaction the tail page is kept as a copy in pendingBucket instead of being
        // written.
        if ((inTransaction) && (bucketId == tailPage)) {
            pendingBucket = copyVector(contacts);
        } else {
            // A 300-byte serialization fills bytes 0 to 299 and zeros the remaining 3796, so every
            // record is written at its full 4096 bytes.
            System.arraycopy(byteStream.toByteArray(), 0,
                    pageBuffer, 0, byteStream.size());
            System.arraycopy(emptyBuffer, 0, pageBuffer, byteStream.size(),
                    4096 - byteStream.size());

            recordStore.setRecord(bucketId, pageBuffer, 0, 4096);
        }
    }

    private Vector copyVector(final Vector vector) {
        final Vector ret = new Vector(vector.size());
        final Enumeration values = vector.elements();
        while (values.hasMoreElements())
            ret.addElement(values.nextElement());
        return ret;
    }

    /**
     * Writes a new page at once, even inside a transaction, and returns the record id the store
     * assigned.
     */
    private int createBucket(final ByteSink recordStore, final Vector contacts) throws RecordStoreException, IOException {
        final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        final DataOutputStream output = new DataOutputStream(byteStream);
        ObjectSerializer.writeObject(contacts, output);
        if (byteStream.size() > 4096)
            throw new ArrayIndexOutOfBoundsException();

        System.arraycopy(byteStream.toByteArray(), 0, pageBuffer, 0, byteStream.size());
        System.arraycopy(emptyBuffer, 0, pageBuffer, byteStream.size(),
                4096 - byteStream.size());
        return recordStore.addRecord(pageBuffer, 0, 4096);
    }

    public synchronized boolean delete(final Contact contact) {
        try {
            initializeIndex();

            final byte[] id = contact.getJid().toBareJid().getBytes("utf-8");
            final Long bucket = btree.get(id);
            if (bucket == null)
                return false;
            btree.remove(id);
            final Vector contacts = loadBucket(dataStore, (int)bucket.longValue());
            contacts.removeElement(contact);
            // An emptied page is deleted unless it is the tail page, which is kept so appends can
            // continue into it.
            if ((contacts.size() == 0) && ((int)bucket.longValue() != tailPage))
                dataStore.deleteRecord((int)bucket.longValue());
            else
                saveBucket(dataStore, (int)bucket.longValue(), contacts);
            return true;
        } catch (final Exception ex) {
            Log2.error("RMSContactStore::delete", ex);
        }
        // Returns false only for an unindexed contact; true is also returned after a logged
        // exception.
        return true;
    }

    public synchronized void destroy() {
    }

    public synchronized void enumerateContacts(final ResponseListener responseListener) {
        System.currentTimeMillis();

        RecordCursor recordEnum = null;
        try {
            if (dataStore == null)
                dataStore = recordStore.openStore("Contacts" + storeId + "dat", true);

            recordEnum = dataStore.enumerateRecords(null, null, false);
            final byte[] buffer = new byte[4096];
            while (recordEnum.hasNext()) {
                final Long id = new Long(recordEnum.nextRecordId());
                final int size = dataStore.getRecord((int)id.longValue(), buffer, 0);
                if (size <= 0) continue;
                final Vector contacts = (Vector)ObjectSerializer.readObject(new DataInputStream(new ByteArrayInputStream(buffer, 0, size)));
                final Enumeration enumerator = contacts.elements();
                while (enumerator.hasMoreElements())
                    responseListener.onEvent(id, (Contact)enumerator.nextElement());
            }
        }
        catch (final Exception ex) {
            // Any exception ends the walk and is logged; the cursor is destroyed in finally either
            // way.
            Log2.error("RMSContactStore::enumerateContacts", ex);
        } finally {
            if (recordEnum != null)
                recordEnum.destroy();
        }
    }
}
