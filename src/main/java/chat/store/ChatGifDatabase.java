/*
 * Stores the text of a MessageItem, encrypted, in table chatGif of ChatGifModel.db, keyed by
 * contact and packet id, and rebuilds a MessageItem from it. save inserts a row. When the unique
 * (contactJID, packetID) index rejects that insert, save updates the uri of the existing row
 * instead. loadGif and loadMessage read that row back and decrypt it. Schema, index and table name
 * come from overrides handed to ChatStorageBase, and save and loadGif are synchronized on this
 * instance.
 */
package chat.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import otr.DataEncryptor;
import unnamed.AppConfig;
import unnamed.ChatItemModel;
import unnamed.Log2;
import unnamed.Message;
import unnamed.MessageItem;
import unnamed.Saver;
import javax.crypto.spec.SecretKeySpec;

public class ChatGifDatabase extends ChatStorageBase implements Saver {

    /**
     * Schema version 1 in ChatGifModel.db; the secret key is read once here, so the inherited
     * encryptor field keeps whatever key the config held at construction.
     */
    public ChatGifDatabase(Context context) {
        super(context, "ChatGifModel.db", null, 1);
        SecretKeySpec key = AppConfig.getInstance().getSecretKey();
        encryptor = new DataEncryptor(key);
    }

    /**
     * Nothing to migrate while the helper requests version 1, so this body stays empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public synchronized void save(ChatItemModel entry, String bareJid, String messageId){
        SQLiteDatabase db = getWritableDatabase();
        String link = ((MessageItem)entry).getText();
        ContentValues values = new ContentValues();
        values.put("contactJID", bareJid);
        values.put("packetID", messageId);
        values.put("uri", encryptor.encryptOrFallback(link.getBytes()));
        try {
            // A second save for the same contact and packet breaks the unique index and throws
            // SQLiteConstraintException, which turns the insert into an update.
            db.insertOrThrow(tableName(), null, values);
        } catch (SQLiteConstraintException ex) {
            // The key columns are dropped so the update rewrites only uri and the row keeps its
            // contact and packet id.
            values.remove("contactJID");
            values.remove("packetID");
            db.update(tableName(), values, "contactJID = ? AND packetID = ? ", new String[]{bareJid, messageId});
        } catch (Exception ex) {
            // Any other failure is only logged; the caller sees no error and nothing is stored.
            Log2.error("Failed to insert SQL" + ex);
        }
    }

    /**
     * Returns null when no row matches; otherwise it decrypts the uri blob, decodes it with the
     * default charset and wraps it with sender.
     */
    public synchronized MessageItem loadGif(Message sender, String bareJid, String messageId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("chatGif", null,
                "contactJID = ? AND packetID = ?",
                new String[]{bareJid, messageId},
                null, null, null);
        MessageItem entry = null;
        try {
            if (cursor.moveToFirst()) {
                String uri1 = new String(encryptor.decryptOrFallback(cursor.getBlob(cursor.getColumnIndex("uri"))));
                entry = new MessageItem(uri1, sender);
                return entry;
            }
        } finally {
            // Runs on both the early return and the no-row path, so the cursor is always closed.
            cursor.close();
        }
        return entry;
    }


    @Override
    protected String createTableSql() {
        return "CREATE TABLE chatGif (_id INTEGER PRIMARY KEY,contactJID TEXT,packetID TEXT,uri BLOB);";
    }

    @Override
    protected String createIndexSql() {
        // This unique index is what makes save's insert fail over to an update.
        return "CREATE UNIQUE INDEX UIX_CHATSTICKER_CONTACT_PACKET ON chatGif (contactJID , packetID );";
    }

    @Override
    protected String tableName() {
        return "chatGif";
    }

    @Override
    public ChatItemModel loadMessage(Message sender, String contactJid, String messageId) {
        // Delegates to loadGif, so it yields null when nothing is stored.
        return loadGif(sender, contactJid, messageId);
    }

}
