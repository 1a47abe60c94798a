/*
 * Stores HTTP upload slots in httpUploadSlot.db: for each recipient and message id it keeps an
 * encrypted GET url and PUT url. The slot's headers go to a SettingsStore resolved from
 * ServiceContainer. load rebuilds an Envelope from both urls plus the headers loaded for the same
 * message and recipient. save writes the urls, handles a duplicate key as an update, and then
 * stores each header. remove deletes a recipient's slots together with its headers. Every header
 * call goes through headerStore set in the constructor.
 */
package chat.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.xmpp.ContactPacket;
import app.xmpp.Envelope;
import net.jalvovia.Url;

import java.util.HashMap;
import java.util.Map;

import otr.DataEncryptor;
import unnamed.AccountStore;
import unnamed.AppConfig;
import unnamed.ServiceContainer;
import unnamed.SettingsStore;
import javax.crypto.spec.SecretKeySpec;

public class HttpUploadSlotDatabase extends SQLiteOpenHelper implements AccountStore {
    private DataEncryptor encryptor;
    /**
     * Set from ServiceContainer in the constructor; if resolve throws, the exception is printed
     * and the field stays null.
     */
    private SettingsStore headerStore;

    public HttpUploadSlotDatabase(Context context) {
        super(context, "httpUploadSlot.db", null, 1);
        SecretKeySpec key = AppConfig.getInstance().getSecretKey();
        encryptor = new DataEncryptor(key);
        try {
            headerStore = (SettingsStore) ServiceContainer.resolve(SettingsStore.class);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE http_upload_store (_id INTEGER PRIMARY KEY,contact_jid TEXT,packet_id TEXT,put_uri BLOB,get_uri BLOB);");
        db.execSQL("CREATE UNIQUE INDEX UIX_HTTP_UPLOAD_SLOT ON http_upload_store (contact_jid, packet_id);");

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
    }

    /**
     * The arguments come as message id then recipient, and the query binds recipient to
     * contact_jid and message id to packet_id.
     */
    @Override
    public Envelope load(String messageId, String recipientJid) {
        if (encryptor == null) {
            throw new IllegalStateException("Secret key not set");
        }

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("http_upload_store", null, "contact_jid = ? AND packet_id = ?", new String[]{recipientJid, messageId}, null, null, null);
        if (cursor.moveToFirst()) {
            // The envelope starts with only the message id and the default stanza kind; urls and
            // headers are filled in afterwards.
            Envelope slot = new Envelope(null, messageId, null, ContactPacket.StanzaKind.DEFAULT, false);
            // get_uri becomes the target address and put_uri the source address, mirroring how
            // save writes them.
            byte[] url = encryptor.decryptOrFallback(cursor.getBlob(cursor.getColumnIndex("get_uri")));
            slot.setTargetAddress(Url.parse(new String(url)));
            byte[] put_url = encryptor.decryptOrFallback(cursor.getBlob(cursor.getColumnIndex("put_uri")));
            slot.setSourceAddress(Url.parse(new String(put_url)));

            //headers
            HashMap<String, String> headers = headerStore.loadHeaders(messageId, recipientJid);
            // headers may be null when the header store holds no rows for this pair.
            slot.setAttributes(headers);
            // The cursor is closed on each return path before the method leaves.
            cursor.close();
            return slot;
        }
        cursor.close();
        return null;
    }

    @Override
    public void save(Envelope envelope, String recipientJid, String messageId) {
        if (encryptor == null) {
            throw new IllegalStateException("Secret key not set");
        }
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("packet_id", messageId);
        values.put("contact_jid", recipientJid);
        // Both addresses are turned into strings and encoded with the platform default charset
        // before encryption, matching the new String in load.
        values.put("get_uri", encryptor.encryptOrFallback(envelope.getTargetAddress().toString().getBytes()));
        values.put("put_uri", encryptor.encryptOrFallback(envelope.getSourceAddress().toString().getBytes()));

        try {
            // A duplicate (contact_jid, packet_id) pair raises SQLiteConstraintException and goes
            // to the update branch.
            db.insertOrThrow("http_upload_store", null, values);
        } catch (SQLiteConstraintException ex) {
            values.remove(envelope.getId());
            values.remove(recipientJid);
            db.update("http_upload_store", values, "contact_jid = ? AND packet_id = ?", new String[]{recipientJid, envelope.getId()});

        }

        // Headers are saved after the urls on both the insert and the update path, one
        // headerStore.save call per map entry.
        Map<String, String> headers = envelope.getAttributes();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            String key = entry.getKey();
            String val = entry.getValue();
            headerStore.save(messageId, recipientJid, key, val);
        }

    }

    @Override
    public void remove(String recipientJid) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("http_upload_store", "contact_jid = ?", new String[]{recipientJid});
        // Headers are deleted by recipient too, so the headers of every slot for that contact go
        // with the slots.
        headerStore.deleteHeaders(recipientJid);
    }
}
