/*
 * Keeps account avatars in a record store and serves built-in images for a few bot addresses. An
 * index store "Avatars<key>idx" backs a BTree that maps the UTF-8 bare JID to a long ref, with the
 * data-file number in the high 32 bits and the record id in the low 32 bits. Data files are named
 * "Avatars<key>dat<n>", and each record holds a 2-byte key length, the key, then the image bytes.
 * load, save and delete are synchronized, and each first calls initializeIndex, which opens the
 * stores and rebuilds the map lazily.
 */
package unnamed;

import sasl.ContentType;
import sasl.Jid;
import storage.ByteSink;
import storage.RecordCursor;
import storage.RecordStoreException;
import storage.RecordStoreFactory;
import storage.RecordStoreUtil;
import storage.IndexFile;
import app.ui.helpers.ByteUtils2;
import app.image.Bitmap2;
import app.services.ImageUtilProvider;

/**
 * Record store for avatars.
 */
public class RmsAvatarStore implements ImageStore {
    /**
     * Taken from the account key, so each account gets its own set of stores.
     */
    private int storeId;
    private final RecordStoreFactory recordStore;
    private BTree indexMap;
    private IndexFile index;
    private ByteSink[] dataFiles;
    /**
     * -1 means no data file has been found or opened yet.
     */
    private int maxFileIndex;

    public RmsAvatarStore(RecordStoreFactory recordStore, Account2 account) {
        this.recordStore = recordStore;
        storeId = account.getAccountKey();
        maxFileIndex = -1;
    }

    private void initializeIndex() {
        // Runs only once: after index is set, later calls return at once.
        if(index == null) {
            try {
                RecordStoreUtil.ensureExists(recordStore, "Avatars" +  storeId   + "idx");
                index = new IndexFile(recordStore, "Avatars" + storeId + "idx");
                indexMap = new BTree(index);
                String prefix = "Avatars" + storeId + "dat";
                String []names = recordStore.listStores();
                for(int i = 0; i < names.length; i++) {
                    if(names[i].startsWith(prefix)) {
                        // Parses the number after the prefix, so "Avatars5dat3" with prefix
                        // "Avatars5dat" gives 3; the highest number found decides how many files
                        // are opened.
                        maxFileIndex = Math.max(maxFileIndex, Integer.parseInt(names[i].substring(prefix.length())));
                    }
                }
                // With no data file yet, data file 0 is created.
                if(maxFileIndex == -1) {
                    dataFiles = new ByteSink[1];
                    maxFileIndex = 0;
                    dataFiles[maxFileIndex] = recordStore.openStore(prefix + 0, true);
                }
                else {
                    // Opens files 0 to maxFileIndex without creating them, which assumes the
                    // numbering has no gaps.
                    dataFiles = new ByteSink[maxFileIndex + 1];
                    for(int i = 0; i <= maxFileIndex; i++) {
                        dataFiles[i] = recordStore.openStore(prefix + i, false);
                        RecordCursor cursor = null;
                        try {
                            index.lock();
                            // Rebuilds the map by reading the key prefix of every record. The
                            // index lock is held while doing so, and the cursor is destroyed in
                            // finally even if a read fails.
                            cursor = dataFiles[i].enumerateRecords(null, null, false);
                            while(cursor.hasNext()) {
                                int id = cursor.nextRecordId();
                                byte []data = dataFiles[i].getRecord(id);
                                short keyLen = ByteUtils2.readShort(data, 0);
                                byte []key = new byte[keyLen];
                                System.arraycopy(data, 2, key, 0, keyLen);
                                // For file 2 and record 17 the ref is (2 << 32) + 17; a key seen
                                // twice keeps the last ref.
                                indexMap.put(key, new Long(((long)i << 32) + id));
                            }
                        }
                        finally {
                            index.unlock();
                            if(cursor != null)
                                cursor.destroy();
                        }
                    }
                }
            } catch (RecordStoreException e) {
                Log2.error("RMSAvatarStore::initailizeIndex", e);
            }
        }
    }

    @Override
    public synchronized BotAvatar load(Jid jid) {
        // These bot addresses get built-in avatars and never touch the store.
        if (jid.toBareJid().equals("translatebot@chat.example")
                || jid.toBareJid().equals("terjemahanbot@chat-local.example")) {
            return BotAvatar.getTranslateAvatar();
        }
        else if (jid.toBareJid().equals("weatherbot@chat.example") || jid.toBareJid().equals("cuacabot@chat-local.example")) {
            return BotAvatar.getWeatherAvatar();
        }
        else {
            try {
                initializeIndex();
                byte[] id = jid.toBareJid().getBytes("utf-8");
                Long ref = indexMap.get(id);
                if (ref == null) {
                    return null;
                }

                // The shift recovers the file number, and the int cast keeps the low 32 bits as
                // the record id.
                int fileNo = (int) (ref.longValue() >> 32);
                byte[] data = dataFiles[fileNo].getRecord((int) ref.longValue());
                short length = ByteUtils2.readShort(data, 0);
                // Skips the 2-byte length and the key, wrapping only the image bytes and labeling
                // them PNG.
                BotAvatar avatar = new BotAvatar(data, 2 + length, data.length - 2 - length,
                        ContentType.IMAGE_PNG);
                return avatar;
            } catch (Exception e) {
                Log2.error("RMSAvatarStore::load", e);
                return null;
            }
        }
    }

    @Override
    public synchronized void save(Jid jid, Bitmap2 bitmap) {
        // The bitmap is encoded through ImageUtilProvider and stored by the byte overload.
        save(jid, ImageUtilProvider.get().encodeImage(bitmap));
    }

    @Override
    public synchronized void save(Jid jid, byte[] data) {
        try {
            initializeIndex();
            byte[] jidBytes = jid.toBareJid().getBytes("utf-8");
            // Packs the record as [key length][key][image]. A 3-byte JID with 100 image bytes
            // gives 105 bytes, with the value 3 in the first two.
            byte[] packedAvatar = new byte[jidBytes.length + 2 + data.length];
            ByteUtils2.writeShort((short) jidBytes.length, packedAvatar, 0);
            System.arraycopy(jidBytes, 0, packedAvatar, 2, jidBytes.length);
            System.arraycopy(data, 0, packedAvatar, 2 + jidBytes.length, data.length);

            Long ref = indexMap.get(jid.toBareJid().getBytes("utf-8"));
            // An avatar that already exists is overwritten in place, so its ref stays valid.
            if (ref != null) {
                int fileNo = (int) (ref.longValue() >> 32);
                int id = (int) ref.longValue();
                dataFiles[fileNo].setRecord(id, packedAvatar, 0, packedAvatar.length);
            }
            else {
                // A new data file is started when the last file's getSize() is less than the
                // packed record's length.
                if (dataFiles[maxFileIndex].getSize() < packedAvatar.length) {
                    ByteSink []newFiles = new ByteSink[dataFiles.length + 1];
                    System.arraycopy(dataFiles, 0, newFiles, 0, dataFiles.length);
                    dataFiles = newFiles;
                    maxFileIndex++;
                    dataFiles[maxFileIndex] = recordStore.openStore(
                            "Avatars" + storeId + "dat" + maxFileIndex, true);
                }
                // The record goes into the last file, and its ref is built from the file number
                // and the returned record id.
                Long idx = new Long(((long) maxFileIndex << 32) +
                        dataFiles[maxFileIndex].addRecord(packedAvatar, 0, packedAvatar.length));
                indexMap.put(jidBytes, idx);
            }
        } catch (Exception e) {
            Log2.error("RMSAvatarStore::save", e);
        }
    }

    @Override
    public synchronized boolean delete(Jid jid) {
        try {
            initializeIndex();
            byte[] id = jid.toBareJid().getBytes("utf-8");
            Long ref = indexMap.get(id);
            // Returns false only when the JID has no entry. The record is deleted before the map
            // entry is removed.
            if(ref == null) {
                return false;
            }
            int fileNo = (int) (ref.longValue() >> 32);
            dataFiles[fileNo].deleteRecord((int)ref.longValue());
            indexMap.remove(id);
            return true;
        } catch (Exception e) {
            Log2.error("RMSAvatarStore::delete", e);
            return true;
        }
    }
}
