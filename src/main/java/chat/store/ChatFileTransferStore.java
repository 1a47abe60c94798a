/*
 * Stores file-transfer chat items in an SQLite table, one row per unique pair of contact JID and
 * packet ID, and rebuilds them when they are loaded. save writes the transfer state and an
 * encrypted file URI. When the model carries a Jingle payload, save also writes that payload's
 * session fields, an optional encrypted key and its ICE candidates, the candidates going to a
 * separate candidate store keyed by content name. File details go to a separate file-info store.
 * loadTransfer reads the row back and either sets the stored file name or, when the URI is empty,
 * rebuilds a Jingle file offer from the saved fields and candidates.
 */
package chat.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import java.util.TreeSet;

import app.xmpp.IceCandidate;
import app.xmpp.JingleIq;
import util.StringUtils;
import otr.DataEncryptor;
import sasl.Jid;
import storage.codec.BlobCodec;
import unnamed.ContactExporter;
import unnamed.FileInfoStore;
import unnamed.FileTransfer;
import unnamed.FileTransferModel;
import unnamed.FileTransferRoute;
import unnamed.ChatItemModel;
import unnamed.AppConfig;
import unnamed.LogStore;
import unnamed.Log2;
import unnamed.Message;
import unnamed.MessageState;
import unnamed.ServiceContainer;

/**
 * Supplies its table name and create statements through the overridden hooks, and sends message
 * loading to loadTransfer.
 */
public class ChatFileTransferStore extends ChatStorageBase implements ContactExporter {

    private final String tableName = "chatFileTransfer";
    private final String stateColumn = "state";
    private final String uriColumn = "uri";
    private final String metadataRetrieveColumn = "metadataRetrieve";
    private final String jingleModelSIDColumn = "jingleModelSID";
    private final String initiatorColumn = "initiator";
    private final String modeColumn = "mode";
    private final String transportSidColumn = "transportSid";
    private final String dstaddrColumn = "dstaddr";
    private final String encryptionKeyColumn = "encryptionKey";
    /**
     * The URI and the encryption key are BLOB columns because they hold encrypted bytes;
     * uniqueness of contactJID and packetID comes from the index below, not from this table
     * definition.
     */
    private final String createTableSql = "CREATE TABLE " + tableName + " (" +
            "_id INTEGER PRIMARY KEY," +
            "contactJID TEXT," +
            "packetID TEXT," +
            stateColumn + " INTEGER," +
            uriColumn + " BLOB," +
            metadataRetrieveColumn + " INTEGER," +
            initiatorColumn + " TEXT," +
            modeColumn + " TEXT," +
            transportSidColumn + " TEXT," +
            dstaddrColumn + " TEXT," +
            encryptionKeyColumn + " BLOB," +
            jingleModelSIDColumn + " BLOB);";
    /**
     * This unique pair makes insertOrThrow raise SQLiteConstraintException for an item that is
     * already stored, which save and migrateToV2 turn into an update.
     */
    private final String createIndexSql = "CREATE UNIQUE INDEX UIX_FILETRANSFER_CONTACT_PACKET"
            + " ON " + tableName + " (contactJID,packetID);";
    /**
     * Resolved in the constructor; if resolution throws, this field stays null.
     */
    private FileInfoStore contentStore;
    private LogStore candidateStore;

    @Override
    protected String createTableSql() {
        return createTableSql;
    }

    @Override
    protected String createIndexSql() {
        return createIndexSql;
    }

    @Override
    protected String tableName() {
        return tableName;
    }

    /**
     * Returns null when no row matches the contact and packet ID.
     */
    @Override
    public ChatItemModel loadMessage(Message msgObj, String fromJID, String packetID) {
        return loadTransfer(msgObj, fromJID, packetID);
    }

    /**
     * Opens ChatFiletransfer.db at schema version 4. Resolution failures are printed and
     * swallowed, so construction still completes. The encryptor is built here from the app-wide
     * secret key, and SQLiteOpenHelper runs onUpgrade only on the first database open, so the
     * migrations' encryptor checks pass.
     */
    public ChatFileTransferStore(Context context) {
        super(context, "ChatFiletransfer.db", null, 4);
        try {
            contentStore = (FileInfoStore) ServiceContainer.resolve(FileInfoStore.class);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        try {
            candidateStore = (LogStore) ServiceContainer.resolve(LogStore.class);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        encryptor = new DataEncryptor(AppConfig.getInstance().getSecretKey());
    }

    /**
     * Chooses the upgrade path by the starting version. For example, oldVersion 2 runs
     * addTransferColumns, then recurses as onUpgrade(db, 3, 4), which adds the encryptionKey
     * column; oldVersion 1 runs only the table rebuild in migrateToV2.
     */
    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
        if (oldVersion == 1) {
            migrateToV2(db);
        } else if (oldVersion == 2) {
            addTransferColumns(db);
            onUpgrade(db, 3, 4);
        } else if (oldVersion == 3) {
            addEncryptionKeyColumn(db);
        }
    }

    private void addEncryptionKeyColumn(SQLiteDatabase db) {
        if (encryptor == null) {
            throw new IllegalStateException("FileTransferStorage - Encryptor not set when upgrading to v2");
        }
        // SQLite's ADD COLUMN leaves existing rows with NULL in the new column.
        db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + encryptionKeyColumn + " BLOB");
    }

    /**
     * Rebuilds the table inside one transaction: rename the old table, create the current schema
     * and index under the original name, copy every row, then drop the old table.
     */
    private synchronized void migrateToV2(SQLiteDatabase db) {
        if (encryptor == null) {
            throw new IllegalStateException("FileTransferStorage - Encryptor not set when upgrading to v2");
        }


        // The index is dropped before the rename because index names are shared across the
        // database, so a kept index would clash with the new index of the same name.
        db.beginTransaction();
        // Drop index
        db.execSQL("DROP INDEX IF EXISTS " + "UIX_FILETRANSFER_CONTACT_PACKET" + ";");

        // Rename existing table
        String oldTableTempName = "FileTransferOldTable";
        db.execSQL("ALTER TABLE " + tableName + " RENAME TO " + oldTableTempName + ";");

        db.execSQL(createTableSql);
        db.execSQL(createIndexSql);

        // A null column list returns every column of the old table, including its old packet-ID
        // column name.
        Cursor oldTableCursor = db.query(oldTableTempName, null, null, null, null, null, null);
        // Execute upgrade queries
        if (oldTableCursor.moveToFirst()) {
            do {
                String from = oldTableCursor.getString(oldTableCursor.getColumnIndex("contactJID"));
                // column name as spelled in the v1 table
                String pkId = oldTableCursor.getString(oldTableCursor.getColumnIndex("pakcetID"));
                int state = oldTableCursor.getInt(oldTableCursor.getColumnIndex(stateColumn));
                String uri = oldTableCursor.getString(oldTableCursor.getColumnIndex(uriColumn));
                int metadataRetrieve = oldTableCursor.getInt(oldTableCursor.getColumnIndex(metadataRetrieveColumn));

                ContentValues values = new ContentValues();
                values.put("contactJID", from);
                values.put("packetID", pkId);
                values.put(stateColumn, state);
                // The v1 URI was read as plain text; putEncryptedString stores it encrypted, in
                // the form that getDecryptedString reads back in loadTransfer.
                BlobCodec.putEncryptedString(encryptor, values, uriColumn, uri);
                values.put(metadataRetrieveColumn, metadataRetrieve);

                // If the old data holds the same contactJID and packetID twice, the unique index
                // rejects the second insert. The later row then overwrites the non-key columns of
                // the earlier one instead of stopping the migration.
                try {
                    db.insertOrThrow(tableName, null, values);
                } catch (SQLiteConstraintException e) {
                    // The key columns are removed so that the update changes only the other values
                    // of the row that matches the pair.
                    values.remove("contactJID");
                    values.remove("packetID");
                    db.update(tableName, values, "contactJID = ? AND packetID = ? ", new String[]{from, pkId});
                }

            } while (oldTableCursor.moveToNext());
        }
        oldTableCursor.close();

        // Remove old table
        db.execSQL("DROP TABLE " + oldTableTempName + ";");

        // Without this call, endTransaction rolls back the rename, the copy and the drop together.
        db.setTransactionSuccessful();
        db.endTransaction();

        Log2.log("ChatFileTransferStore", "Successfully upgrade database to v2");
    }

    /**
     * Adds the Jingle session columns for v3; existing rows get NULL in each of them.
     */
    private void addTransferColumns(SQLiteDatabase db){
        db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + initiatorColumn + " TEXT");
        db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + modeColumn + " TEXT");
        db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + transportSidColumn + " TEXT");
        db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + dstaddrColumn + " TEXT");
        db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + jingleModelSIDColumn + " TEXT");
        Log2.log("ChatFileTransferStore", "Successfully upgrade to v3");
    }

    /**
     * Inserts a new row, or updates the existing one when the pair is already stored. The session
     * columns, the key and the candidates are written only when the model has a Jingle payload.
     * Without a payload, an update leaves those columns as they were and an insert leaves them
     * NULL.
     */
    @Override
    public synchronized void save(ChatItemModel msgObj, String fromJID, String packetID) {

        SQLiteDatabase db = getWritableDatabase();

        FileTransferModel model = (FileTransferModel) msgObj;

        int state = model.getState();
        String filename = model.getFileName();
        boolean metadataRetrieve = model.isEnabled();

        ContentValues values = new ContentValues();
        values.put("contactJID", fromJID);
        values.put("packetID", packetID);
        values.put(stateColumn, state);

        JingleIq modelJingle = model.getPayload();
        if (null != modelJingle) {
            values.put(jingleModelSIDColumn, modelJingle.getSessionId());
            values.put(initiatorColumn, modelJingle.getInitiator().toString());
            values.put(modeColumn, modelJingle.getDescription());
            values.put(dstaddrColumn, modelJingle.getResponder());
            values.put(transportSidColumn, modelJingle.getContentName());
            // The key is written only when OTR is enabled, and loadTransfer reads it back under
            // the same flag.
            if (AppConfig.OTR_ENABLED) {
                byte[] encryptionKey = model.getEncryptionKey();
                values.put(encryptionKeyColumn, encryptor.encryptOrFallback(encryptionKey));
            }
            // Candidates are saved under the content name, which is also stored in transportSid,
            // so loadTransfer can fetch them again by that column.
            for (IceCandidate candidate : model.getPayload().getCandidates()) {
                candidateStore.save(model.getPayload().getContentName(), candidate);
            }
        }
        // We encrypt the URI in the database
        BlobCodec.putEncryptedString(encryptor, values, uriColumn, filename);

        // The boolean is stored as 1 or 0; loadTransfer reads it back by testing for a nonzero
        // value.
        values.put(metadataRetrieveColumn, metadataRetrieve);

        try {
            db.insertOrThrow(tableName, null, values);
        } catch (SQLiteConstraintException ex) {
            values.remove("contactJID");
            values.remove("packetID");
            db.update(tableName, values, "contactJID = ? AND packetID = ? ", new String[]{fromJID, packetID});
        } catch (Exception ex) {
            Log2.error("failed to insert sql" + ex);
            return;
        }

        // File details go to the separate store only when the model has a contact.
        if (model.getContact() != null) {
            contentStore.save(msgObj,packetID,fromJID);
        }

	}

    /**
     * Returns null when no row matches. A non-empty decrypted URI only sets the file name on the
     * result. An empty URI rebuilds the Jingle payload from the stored session fields instead.
     */
    public synchronized FileTransferModel loadTransfer(Message msgObj, String contactAddress, String pkgId) {
        SQLiteDatabase db = getReadableDatabase();

        String where = "contactJID = ? AND packetID = ?";

        Cursor cursor = db.query(tableName, null, where, new String[]{contactAddress, pkgId}, null, null, null);

        FileTransferRoute fileTransfer = null;

        try {
            if (cursor.moveToFirst()) {

                int state = cursor.getInt(cursor.getColumnIndex(stateColumn));
                boolean retrieveMetaData = cursor.getInt(cursor.getColumnIndex(metadataRetrieveColumn)) != 0;
                FileTransfer fileObj = contentStore.findFileInfo(contactAddress, pkgId);
                // We encrypt the URI in the database
                String fileUri = BlobCodec.getDecryptedString(encryptor, cursor, uriColumn);

                // The result is built from the state, the metadata flag, the message state and the
                // file info before either branch below adds to it.
                fileTransfer = new FileTransferRoute(state, retrieveMetaData, new MessageState(msgObj), fileObj);

                if (StringUtils.isEmpty(fileUri)) {
                    String initiatorStr = cursor.getString(cursor.getColumnIndex(initiatorColumn));
                    // An empty or NULL initiator, such as in rows upgraded from v2 where the
                    // column was added as NULL, yields a null Jid instead of parsing an empty
                    // string.
                    Jid initiator = StringUtils.isEmpty(initiatorStr) ? null : new Jid(initiatorStr);
                    String mode = cursor.getString(cursor.getColumnIndex(modeColumn));
                    String jingleModelSID = cursor.getString(cursor.getColumnIndex(jingleModelSIDColumn));
                    String sid = cursor.getString(cursor.getColumnIndex(transportSidColumn));
                    String dstAddr = cursor.getString(cursor.getColumnIndex(dstaddrColumn));

                    if (AppConfig.OTR_ENABLED) {
                        byte[] encryptionKeyByte = cursor.getBlob(cursor.getColumnIndex(encryptionKeyColumn));
                        fileTransfer.setEncryptionKey(encryptor.decryptOrFallback(encryptionKeyByte));
                    }

                    TreeSet<IceCandidate> candidates = null;
                    // Candidates are looked up by the transport sid, which save filled with the
                    // content name; with no sid, the offer is built with null candidates.
                    if (sid != null) candidates = candidateStore.loadHistory(sid);
                    // Construct message only if message not notified
                    JingleIq securityMessage = null;
                    if (!msgObj.isNotified()) {
                        securityMessage = JingleIq.createFileOfferInitiate(pkgId, msgObj.getTo(),
                                msgObj.getFrom(),
                                initiator,
                                jingleModelSID,
                                mode,
                                sid,
                                candidates,
                                dstAddr, fileObj, null, msgObj.getDelay());
                        securityMessage.setTo(msgObj.getFrom()); // the responder (this side), as the received offer had it
                    }

                    // For a message that has already been notified, the payload set here is null.
                    fileTransfer.setPayload(securityMessage);
                } else {
                    fileTransfer.setFileName(fileUri);
                }
            }
        } finally {
            // Closed in finally so the cursor is released even if decryption or building the
            // result throws.
            cursor.close();
        }

        return fileTransfer;
    }
}
