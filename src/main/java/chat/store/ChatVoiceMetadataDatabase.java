/*
 * Records, for each voice message, its rounded duration and whether it was played, in
 * chatVoiceMetadata.db keyed by contact and packet id. save writes these two values and updates
 * the existing row when the unique index rejects a second insert. loadMetadata turns a stored row
 * into a VoiceChatEntry and restores its played flag. Both values sit in plain integer columns,
 * and save and loadMetadata are synchronized on the instance.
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
import unnamed.MessageState;
import unnamed.MessageWriter;
import unnamed.VoiceChatEntry;
import unnamed.VoiceMessageEntry;
import javax.crypto.spec.SecretKeySpec;

public class ChatVoiceMetadataDatabase extends ChatStorageBase implements MessageWriter {

    /**
     * listened is declared BOOLEAN, which SQLite keeps as an integer, so it is read back with
     * getInt.
     */
    private static String CREATE_VOICE_MODEL_TABLE = "CREATE TABLE chatVoiceMetadata (_id INTEGER PRIMARY KEY,duration INTEGER,listened BOOLEAN,packetID TEXT,contactJID TEXT);";
    /**
     * The unique pair index is what sends a repeated save into its update branch.
     */
    private static String indexSql = "CREATE UNIQUE INDEX UIX_CHAT_VOICE_METADATA_CONTACT_PACKET ON chatVoiceMetadata (contactJID,packetID);";

    public ChatVoiceMetadataDatabase(Context context) {
        super(context, "chatVoiceMetadata.db", null, 1);
        SecretKeySpec key = AppConfig.getInstance().getSecretKey();
        encryptor = new DataEncryptor(key);
    }

    @Override
    protected String createIndexSql() {
        return indexSql;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public synchronized void save(ChatItemModel entry, String contactJid, String packetId){
        // entry must be a VoiceMessageEntry or the cast throws ClassCastException.
        VoiceMessageEntry model = (VoiceMessageEntry)entry;
        SQLiteDatabase db = getWritableDatabase();

        long roundedDuration = model.getRoundedDuration();
        ContentValues values = new ContentValues();
        values.put("contactJID", contactJid);
        values.put("packetID", packetId);
        values.put("duration", roundedDuration);
        // ContentValues stores the Boolean as 1 or 0, which loadMetadata converts back with getInt
        // != 0.
        values.put("listened", ((VoiceMessageEntry) entry).isPlayed());

        try {
            // A duplicate contact and packet pair raises SQLiteConstraintException and is handled
            // as an update.
            db.insertOrThrow(tableName(), null, values);
        } catch (SQLiteConstraintException e) {
            // remove not changed parts of index
            values.remove("contactJID");
            values.remove("packetID");
            // With the key columns removed, only duration and listened change on the existing row.
            db.update(tableName(), values, "contactJID = ? AND packetID = ? ", new String[]{contactJid, packetId});
        } catch (Exception ex) {
            // Other failures are only logged, so save never throws for them.
            Log2.error("Failed to insert SQL" + ex);
        }
    }

    /**
     * Returns null when no row matches; otherwise it builds a VoiceChatEntry from a MessageState
     * of sender and the stored duration.
     */
    public synchronized VoiceMessageEntry loadMetadata(Message sender, String contactJid, String packetId) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(tableName(), null, "contactJID = ? AND packetID = ? ", new String[]{contactJid, packetId}, null, null, null);
        try {
            if (cursor.moveToFirst()) {

                long duration = cursor.getLong(cursor.getColumnIndex("duration"));
                // Any nonzero value counts as listened: stored 1 gives true, stored 0 gives false.
                boolean listened = cursor.getInt(cursor.getColumnIndex("listened")) != 0;
                MessageState state = new MessageState(sender);
                VoiceChatEntry entry = new VoiceChatEntry(state, duration);
                entry.setPlayed(listened);
                return entry;
            }
        } finally {
            // Closes the cursor on both the entry return and the null path.
            cursor.close();
        }
        return null;
    }

    @Override
    public ChatItemModel loadMessage(Message sender, String contactJid, String messageId) {

        return loadMetadata(sender, contactJid, messageId);
    }

    @Override
    protected String createTableSql() {
        return CREATE_VOICE_MODEL_TABLE;
    }

    @Override
    protected String tableName() {
        return "chatVoiceMetadata";
    }
}
