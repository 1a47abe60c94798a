/*
 * Stores the headers of HTTP upload slots in httpUploadSlotHeader.db as encrypted name and value
 * pairs, one row per header, keyed by contact and packet id. save adds a row on each call.
 * loadHeaders collects all rows of one message into a HashMap, and deleteHeaders drops every row
 * of a contact.
 */
package chat.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

import otr.DataEncryptor;
import unnamed.AppConfig;
import unnamed.SettingsStore;
import javax.crypto.spec.SecretKeySpec;

public class HttpUploadSlotHeaderDatabase extends SQLiteOpenHelper implements SettingsStore {
    private DataEncryptor encryptor;

    public HttpUploadSlotHeaderDatabase(Context context) {
        super(context, "httpUploadSlotHeader.db", null, 1);
        SecretKeySpec key = AppConfig.getInstance().getSecretKey();
        encryptor = new DataEncryptor(key);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No unique index is created, so saving the same header name twice for one message adds a
        // second row.
        db.execSQL("CREATE TABLE httpUploadSlotHeader (_id INTEGER PRIMARY KEY,contact_jid TEXT,packet_id TEXT,key_header BLOB,value_header BLOB);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {}

    @Override
    public HashMap<String, String> loadHeaders(String messageId, String recipientJid) {
        if (encryptor == null) {
            throw new IllegalStateException("Secret key not set");
        }

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("httpUploadSlotHeader", null, "contact_jid = ? AND packet_id = ?", new String[]{recipientJid, messageId}, null, null, null);
        // Returns null, not an empty map, when no row matches.
        if (cursor.moveToFirst()) {
            HashMap<String, String> headers = new HashMap<>();
            // Rows are read in cursor order; when a name repeats, put keeps the later value, so
            // rows (A,1) then (A,2) give A=2.
            do {
                byte[] key = encryptor.decryptOrFallback(cursor.getBlob(cursor.getColumnIndex("key_header")));
                String name = new String(key);

                byte[] value = encryptor.decryptOrFallback(cursor.getBlob(cursor.getColumnIndex("value_header")));
                String val = new String(value);
                headers.put(name, val);
            } while (cursor.moveToNext());
            cursor.close();
            return headers;
        }
        cursor.close();
        return null;
    }

    @Override
    public void save(String messageId, String recipientJid, String propertyName, String propertyValue) {
        if (encryptor == null) {
            throw new IllegalStateException("Secret key not set");
        }
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("packet_id", messageId);
        values.put("contact_jid", recipientJid);
        values.put("key_header", encryptor.encryptOrFallback(propertyName.getBytes()));
        values.put("value_header", encryptor.encryptOrFallback(propertyValue.getBytes()));
        // insertOrThrow lets any SQLException reach the caller; there is no update fallback for
        // this table.
        db.insertOrThrow("httpUploadSlotHeader", null, values);
    }

    @Override
    public void deleteHeaders(String recipientJid) {
        SQLiteDatabase db = getWritableDatabase();
        // Removes the contact's headers for every packet id at once.
        db.delete("httpUploadSlotHeader", "contact_jid = ?", new String[]{recipientJid});
    }


}
