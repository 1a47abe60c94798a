/*
 * Keeps one row of chat-history metadata per contact JID in its own SQLite database, and maps that
 * row to and from ChatHistory objects. save writes or updates the row, encrypting the last chat
 * text and the serialized security context. It then hands the history's pending items to a
 * separate message store and clears them. load decrypts the row back, and a missing or unreadable
 * security context is replaced by a fresh one that is saved at once. Every upgrade path ends by
 * rebuilding the table to the v4 schema, which fills LastTimeStamp from the message store's last
 * sync time for each contact.
 */
package chat.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import otr.DataEncryptor;
import sasl.Jid;
import unnamed.ChatHistory;
import unnamed.ContactCrypto;
import unnamed.AppConfig;
import unnamed.RecordStore;
import unnamed.MessageStore2;
import unnamed.Log2;
import unnamed.ServiceContainer;

/**
 * Works as a record store keyed by the contact JID string, which is the value stored in
 * ContactJID.
 */
public class ChatHistoryStore extends SQLiteOpenHelper implements RecordStore {

    private DataEncryptor encryptor;
    /**
     * Used by save for pending messages and by migrateToV4 for last sync times.
     */
    private MessageStore2 historyStore;

    /**
     * Opens ChatHistory.db at version 4. The encryptor is created first, so it exists when the
     * lazily run upgrade checks it; a failure to resolve the message store is only printed.
     */
    public ChatHistoryStore(Context context) {
        super(context, "ChatHistory.db", null, 4);
        encryptor = new DataEncryptor(AppConfig.getInstance().getSecretKey());
        try {
            historyStore = (ChatEntryStore) ServiceContainer.resolve(MessageStore2.class);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The unique index on ContactJID makes a second insert for the same contact fail with a
        // constraint error, which save turns into an update.
        db.execSQL("CREATE TABLE TableHistory ("
                + "_id INTEGER PRIMARY KEY,"
                + "ContactJID TEXT,"
                + "LastChat BLOB,"
                + "TimeUntilBurn INTEGER,"
                + "Groupchat BOOLEAN,  "
                + "securityContext BLOB,"
                + "LastTimeStamp INTEGER,"
                + "State TEXT);");
        db.execSQL("CREATE UNIQUE INDEX " + "UIX_CHATHISTORY_CONTACT" + " ON "
                + "TableHistory ("
                + "ContactJID);");
    }

    /**
     * Each path ends in migrateToV4, which reads Groupchat from the old table. For example, from
     * version 2 the Groupchat column is added first so that read works; from version 1,
     * migrateToV2 has already created it.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newStore) {
        if (oldVersion == 1) {
            migrateToV2(db);
            migrateToV4(db);
        } else if (oldVersion == 2) {
            addGroupchatColumn(db);
            migrateToV4(db);
        } else if (oldVersion == 3) {
            migrateToV4(db);
        }
    }

    private void migrateToV2(SQLiteDatabase db) {
        if (encryptor == null) {
            throw new IllegalStateException("ChatHistoryStore - Encryptor not set when upgrading to v2");
        }
        // The rename, rebuild, copy and drop run in one transaction, so they commit or roll back
        // together.
        db.beginTransaction();
        // Drop index
        db.execSQL("DROP INDEX IF EXISTS " + "UIX_CHATHISTORY_CONTACT" + ";");

        // Rename existing table
        String oldTableTempName = "HistoryOldTable";
        // Renaming keeps the old rows readable while the new table takes the original name; the
        // index was dropped just before because index names would otherwise clash.
        db.execSQL("ALTER TABLE TableHistory RENAME TO " + oldTableTempName + ";");

        db.execSQL("CREATE TABLE TableHistory ("
                + "_id INTEGER PRIMARY KEY,"
                + "ContactJID TEXT,"
                + "LastChat BLOB,"
                + "TimeUntilBurn INTEGER,"
                + "Groupchat BOOLEAN,  "
                + "securityContext BLOB,"
                + "LastTimeStamp INTEGER,"
                + "State TEXT);");
        db.execSQL("CREATE UNIQUE INDEX " + "UIX_CHATHISTORY_CONTACT" + " ON "
                + "TableHistory ("
                + "ContactJID);");


        // The copy reads only ContactJID, TimeUntilBurn, securityContext and State from each old
        // row.
        Cursor oldTableCursor = db.query(oldTableTempName, null, null, null, null, null, null);
        // Execute upgrade queries
        if (oldTableCursor.moveToFirst()) {
            do {
                String from = oldTableCursor.getString(oldTableCursor.getColumnIndex("ContactJID"));
                long timeUntilBurn = oldTableCursor.getLong(oldTableCursor.getColumnIndex("TimeUntilBurn"));
                byte[] securityContext = oldTableCursor.getBlob(oldTableCursor.getColumnIndex("securityContext"));
                String chatState = oldTableCursor.getString(oldTableCursor.getColumnIndex("State"));

                // The old LastChat value is not copied; an empty one is stored
                byte[] lastChat = encryptor.encryptOrFallback(new byte[0]);

                ContentValues values = new ContentValues();
                values.put("ContactJID", from);
                values.put("TimeUntilBurn", timeUntilBurn);
                values.put("LastChat", lastChat);
                values.put("securityContext", securityContext);
                values.put("State", chatState);

                // A duplicate ContactJID in the old data updates the row already copied instead of
                // failing the migration; ContactJID is removed so only the other columns change.
                try {
                    db.insertOrThrow("TableHistory", null, values);
                } catch (SQLiteConstraintException e) {
                    values.remove("ContactJID");
                    db.update("TableHistory", values, "ContactJID = ?", new String[]{from});
                }

            } while (oldTableCursor.moveToNext());
        }

        oldTableCursor.close();

        // Remove old table
        db.execSQL("DROP TABLE " + oldTableTempName + ";");

        // Marks the transaction for commit; without it, endTransaction would roll back the whole
        // rebuild.
        db.setTransactionSuccessful();
        db.endTransaction();
        Log2.log("ChatHistoryStore", "Successfully upgrade database to v2");
    }

    /**
     * The column is added without a declared type, and existing rows get NULL in it.
     */
    private void addGroupchatColumn(SQLiteDatabase db) {
        String groupchat = "alter table TableHistory add column Groupchat";
        db.execSQL(groupchat);
        Log2.log("ChatHistoryStore", "Successfully upgrade database to v3");
    }

    /**
     * Runs the same rebuild as migrateToV2, and also carries the Groupchat flag and sets
     * LastTimeStamp for each contact. Both from its historyStore call, so the message store must
     * be resolved before any upgrade.
     */
    private void migrateToV4(SQLiteDatabase db) {
        if (encryptor == null) {
            throw new IllegalStateException("ChatHistoryStore - Encryptor not set when upgrading to v2");
        }
        db.beginTransaction();
        // Drop index
        db.execSQL("DROP INDEX IF EXISTS " + "UIX_CHATHISTORY_CONTACT" + ";");

        // Rename existing table
        String oldTableTempName = "HistoryOldTable";
        // Reuses the same temporary name as migrateToV2, which is free again because migrateToV2
        // drops that table before this runs.
        db.execSQL("ALTER TABLE TableHistory RENAME TO " + oldTableTempName + ";");

        db.execSQL("CREATE TABLE TableHistory ("
                + "_id INTEGER PRIMARY KEY,"
                + "ContactJID TEXT,"
                + "LastChat BLOB,"
                + "TimeUntilBurn INTEGER,"
                + "Groupchat BOOLEAN,  "
                + "securityContext BLOB,"
                + "LastTimeStamp INTEGER,"
                + "State TEXT);");
        db.execSQL("CREATE UNIQUE INDEX " + "UIX_CHATHISTORY_CONTACT" + " ON "
                + "TableHistory ("
                + "ContactJID);");


        Cursor oldTableCursor = db.query(oldTableTempName, null, null, null, null, null, null);
        // Execute upgrade queries
        if (oldTableCursor.moveToFirst()) {
            do {
                String from = oldTableCursor.getString(oldTableCursor.getColumnIndex("ContactJID"));
                long timeUntilBurn = oldTableCursor.getLong(oldTableCursor.getColumnIndex("TimeUntilBurn"));
                byte[] securityContext = oldTableCursor.getBlob(oldTableCursor.getColumnIndex("securityContext"));
                String chatState = oldTableCursor.getString(oldTableCursor.getColumnIndex("State"));

                // The old LastChat value is not copied; an empty one is stored
                byte[] lastChat = encryptor.encryptOrFallback(new byte[0]);

                // Groupchat is treated as true when it is nonzero, which matches the 1 or 0 that
                // save writes.
                boolean isGroup = oldTableCursor.getInt(oldTableCursor.getColumnIndex("Groupchat")) != 0;
                // Makes one message-store query for each copied row.
                long lastSyncTime = historyStore.getLastSyncTime(from);
                ContentValues values = new ContentValues();
                values.put("ContactJID", from);
                values.put("TimeUntilBurn", timeUntilBurn);
                values.put("LastChat", lastChat);
                values.put("securityContext", securityContext);
                values.put("State", chatState);
                values.put("Groupchat", isGroup);
                values.put("LastTimeStamp", lastSyncTime);

                try {
                    db.insertOrThrow("TableHistory", null, values);
                } catch (SQLiteConstraintException e) {
                    values.remove("ContactJID");
                    db.update("TableHistory", values, "ContactJID = ?", new String[]{from});
                }

            } while (oldTableCursor.moveToNext());
        }

        oldTableCursor.close();

        // Remove old table
        db.execSQL("DROP TABLE " + oldTableTempName + ";");

        db.setTransactionSuccessful();
        db.endTransaction();
        Log2.log("ChatHistoryStore", "Successfully upgrade database to v4");
    }

    /**
     * Maps ChatHistory onto columns: getLastTimestamp goes to TimeUntilBurn, getLastActivity to
     * LastTimeStamp and isReadOnly to Groupchat. load reverses exactly this mapping, so the two
     * methods must change together.
     */
    @Override
    public synchronized void save(ChatHistory obj) {
        if (encryptor == null) {
            throw new IllegalStateException("Encryptor not set");
        }

        SQLiteDatabase db = getWritableDatabase();

        String jid = obj.getKey();

        Long timetoBurn = obj.getLastTimestamp();
        long lastTimestamp = obj.getLastActivity();
        boolean isGroup = obj.isReadOnly();

        // If serializing the security context throws, NULL is stored, and load later replaces it
        // with a new ContactCrypto.
        byte[] securityContext = null;
        try {
			securityContext = encryptor.encryptOrFallback(obj.getId().toBytes());
		} catch (IOException ex) {
			// Ignore on purpose, in getter we check for nullness.
		}
        // getBytes here and new String in load both use the platform default charset, so the text
        // survives only while that charset is the same.
        byte[] lastChat = encryptor.encryptOrFallback(obj.getStatusText().getBytes());
        String chatState = obj.getId().getEncodedMessage();

        ContentValues values = new ContentValues();
        values.put("ContactJID", jid);
        values.put("TimeUntilBurn", timetoBurn);
        values.put("Groupchat",isGroup);
        values.put("LastChat", lastChat);
        values.put("securityContext", securityContext);
        values.put("LastTimeStamp",lastTimestamp);
        values.put("State", chatState);

        // Inserts first; on a constraint failure, updates the existing row for this JID instead.
        try {
            db.insertOrThrow("TableHistory", null, values);
        } catch (SQLiteConstraintException ex) {
            values.remove("ContactJID");
            db.update("TableHistory", values, "ContactJID = ?", new String[]{jid});
        } catch (Exception e){
            Log2.error("error inserting history");
        }
        // save pending messages
        historyStore.saveMessages(obj.getPendingItems().iterator(), jid);
        // Clearing after handing the items off keeps a later save from storing the same pending
        // items again.
        obj.clearPending();
    }

    /**
     * Returns null when no row exists for the given JID.
     */
    @Override
    public synchronized ChatHistory load(String storeName) {
        if (encryptor == null) {
            throw new IllegalStateException("Encryptor not set");
        }

        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query("TableHistory", null, "ContactJID = ? ", new String[]{storeName}, null, null, null);
        ChatHistory history = null;
        try {
            if (cursor.moveToFirst()) {
                byte[] securityContextBytes = cursor.getBlob(cursor.getColumnIndex("securityContext"));
                ContactCrypto contactCrypto = null;

                // A NULL column, for example after a failed serialization in save, skips
                // decryption and parsing.
                if (securityContextBytes != null) {
                    securityContextBytes = encryptor.decryptOrFallback(securityContextBytes);
                }

                // An IOException while parsing leaves contactCrypto null, which leads to the
                // replacement below.
                if (securityContextBytes != null) {
                    try {
                        ContactCrypto parsed = new ContactCrypto();
                        parsed.fromBytes(securityContextBytes);
                        contactCrypto = parsed;
                    } catch (IOException ex) {
                        // Ignore on purpose, in getter we check for nullness
                    }
                }

                byte[] lastChatBytes = cursor.getBlob(cursor.getColumnIndex("LastChat"));
                byte[] lastChatDecrypted = encryptor.decryptOrFallback(lastChatBytes);
                String lastChatText = new String(lastChatDecrypted);

                history = new ChatHistory();
                history.setKey(cursor.getString(cursor.getColumnIndex("ContactJID")));
                history.setLastTimestamp(cursor.getLong(cursor.getColumnIndex("TimeUntilBurn")));
                history.setReadOnly(cursor.getInt(cursor.getColumnIndex("Groupchat")) != 0);
                history.setStatusText(lastChatText);
                history.setId(contactCrypto);
                history.setLastActivity(cursor.getLong(cursor.getColumnIndex("LastTimeStamp")));
                // A missing or unparsable context is replaced by a fresh ContactCrypto and written
                // back at once. Calling save from here works because both methods are synchronized
                // on this object and Java monitors are reentrant.
                if (history.getId() == null) {
                    history.setId(new ContactCrypto());
                    save(history);
                }
            }
        } finally {
            // Closed in finally so the cursor is released even if decrypting or parsing throws.
            cursor.close();
        }

        return history;
    }

    /**
     * Returns a flat enumeration that alternates a Jid with a Boolean group flag for each row, so
     * callers must read it in pairs. For example, two stored contacts yield jid1, false, jid2,
     * true, and an empty table yields an empty enumeration.
     */
    @Override
    public synchronized Enumeration listKeys() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query("TableHistory", new String[]{"ContactJID",
                "Groupchat"}, null, null, null, null, null);
        Vector e = new Vector();
        try {
            if (c.moveToFirst()) {
                do {
                    e.addElement(new Jid(c.getString(c.getColumnIndex("ContactJID"))));
                    e.addElement(c.getInt(c.getColumnIndex("Groupchat")) != 0);
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return e.elements();
    }
}
