/*
 * Keeps raw voice message bytes per contact and packet id in chatVoice.db, encrypting them before
 * storage and decrypting them on read. onCreate builds the table and a unique index on
 * (contactJID, packetID) directly, so save can fall back from insert to update for an existing
 * pair. loadAvatar returns the decrypted bytes or an empty array, and removeAvatar deletes all
 * rows of one contact.
 */
package chat.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import otr.DataEncryptor;
import sasl.Jid;
import unnamed.AppConfig;
import unnamed.AvatarStore;
import javax.crypto.spec.SecretKeySpec;

public class ChatVoiceDatabase extends SQLiteOpenHelper implements AvatarStore {
    private DataEncryptor encryptor;

    public ChatVoiceDatabase(Context context) {
        // Version 1 with an empty onUpgrade, so the schema from onCreate is the only one.
        super(context, "chatVoice.db", null, 1);
        SecretKeySpec key = AppConfig.getInstance().getSecretKey();
        encryptor = new DataEncryptor(key);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE chatVoice (_id INTEGER PRIMARY KEY,contactJID TEXT,packetID TEXT,voice BLOB);");
        db.execSQL("CREATE UNIQUE INDEX UIX_CHAT_VOICE_CONTACT_PACKET ON chatVoice (contactJID,packetID);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {}

    @Override
    public void save(String bareJid, String messageId, byte[] value) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("contactJID", bareJid);
        values.put("packetID", messageId);
        // The bytes are encrypted as passed in; no length or empty check is done here.
        values.put("voice", encryptor.encryptOrFallback(value));

        try {
            db.insertOrThrow("chatVoice", null, values);
        } catch (SQLiteConstraintException e) {
            values.remove("contactJID");
            values.remove("packetID");
            db.update("chatVoice", values, "contactJID = ? AND packetID = ?", new String[]{bareJid, messageId});
        }
    }

    @Override
    public byte[] loadAvatar(String bareJid, String messageId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("chatVoice", null, "contactJID = ? AND packetID = ?", new String[]{bareJid, messageId}, null, null, null);
        // Only the first row is read; the unique index allows at most one per contact and packet.
        if (cursor.moveToFirst()) {
            return encryptor.decryptOrFallback(cursor.getBlob(cursor.getColumnIndex("voice")));
        }
        // An empty array, not null, means nothing is stored, so callers test its length.
        return new byte[0];
    }

    @Override
    public void removeAvatar(Jid jid) {
        SQLiteDatabase db = getWritableDatabase();
        // Matches the bare form of the JID against contactJID, so that contact's rows for every
        // packet id are removed.
        db.delete("chatVoice", "contactJID = ?", new String[]{jid.toBareJid()});
    }
}
