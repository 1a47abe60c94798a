/*
 * Keeps image bytes in SQLite, one row per contact local part and packet ID, encrypted with EAX
 * through a DataEncryptor built from the key passed to setKey. setKey must run first: without it,
 * save throws, while load logs and returns null. save inserts a row, or on a repeated contact and
 * packet ID replaces its IV and ciphertext. load returns the decrypted bytes, or the stored bytes
 * unchanged when the row's IV is empty, as it is for rows carried over from version 1. delete2
 * removes every image of a contact.
 */
package chat.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.security.GeneralSecurityException;

import javax.crypto.spec.SecretKeySpec;

import otr.DataEncryptor;
import otr.EncryptedMessage;
import sasl.Jid;
import unnamed.Log2;
import unnamed.SecureStorage;

public class ImageStore extends SQLiteOpenHelper implements SecureStorage
{

    /**
     * Null until setKey is called, and replaced on every later call.
     */
    private DataEncryptor encryptor;

    public ImageStore(Context context) {
        // Schema version 2. Databases at version 1 are rebuilt in onUpgrade.
        super(context, "ChatImages.db", null, 2);
    }

    @Override
    public synchronized void setKey(SecretKeySpec key) {
        encryptor = new DataEncryptor(key);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE Images (_id INTEGER PRIMARY KEY,Contact TEXT,PacketId TEXT," +
                "InitializationVector BLOB,EncodedData BLOB);");
        // The unique (Contact, PacketId) index is what sends a repeated save into its update
        // branch.
        database.execSQL("CREATE UNIQUE INDEX UIX_Images_Contact_PacketId ON Images (Contact,PacketId);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Only version 1 needs work; any other old version leaves the database as it is.
        if (oldVersion == 1) {
            migrateFromVersion1(database);
        }
    }

    /**
     * Every copied row gets an empty IV, which is the marker load uses to return EncodedData
     * without decrypting it.
     */
    private void migrateFromVersion1(SQLiteDatabase database)
    {
    	
        // Drop the old index
        database.execSQL("DROP INDEX IF EXISTS UIX_Images_Contact_PacketId;");

        // And rename the old table
        database.execSQL("ALTER TABLE Images RENAME TO ImagesOldTable;");

        // Create a new table
        database.execSQL("CREATE TABLE Images (_id INTEGER PRIMARY KEY,Contact TEXT,PacketId TEXT," +
                "InitializationVector BLOB,EncodedData BLOB);");
        database.execSQL("CREATE UNIQUE INDEX UIX_Images_Contact_PacketId ON Images (Contact,PacketId);");

        // Now copy all data from the old to the new table, set the initialization vector
        // to be an empty byte array, and leave the data as it is
        database.execSQL("INSERT INTO Images (Contact,PacketId,InitializationVector,EncodedData) " +
                "SELECT Contact,PacketId,X'',EncodedData FROM ImagesOldTable;");

        // Delete the old table
        database.execSQL("DROP TABLE ImagesOldTable;");
    }

    @Override
    public synchronized byte[] load(Jid jid, String packetId)
    {
 
    	byte[] initVector;
        byte[] encodedData;

        try {
            // The missing-key exception is caught by the outer handler, so load logs it and
            // returns null instead of throwing.
            if (encryptor == null)
                throw new IllegalStateException("Secret key not set");

            SQLiteDatabase db = getReadableDatabase();

            Cursor cursor = db.query("Images",
                    new String[]{"InitializationVector", "EncodedData"},
                    "Contact = ? AND PacketId = ?",
                    new String[]{jid.getLocalPart(), packetId}, null, null, null);
            if (cursor != null) {
                // Zero matches, or more than one, leave both arrays null, which makes the method
                // return null.
                if (cursor.getCount() == 1) {
                    cursor.moveToFirst();
                    initVector = cursor.getBlob(cursor.getColumnIndex("InitializationVector"));
                    encodedData = cursor.getBlob(cursor.getColumnIndexOrThrow("EncodedData"));
                }
                else {
                    initVector = null;
                    encodedData = null;
                }
                cursor.close();
            }
            else
                return null;

            byte[] result = null;
            // A null or empty IV returns the stored bytes undecrypted. Otherwise the IV and
            // ciphertext are decrypted, and if that fails the error is logged and the result is
            // null.
            if (initVector == null || initVector.length <= 0)
                result = encodedData;
            else {
                EncryptedMessage encrypted = new EncryptedMessage(encodedData, initVector);
                try {
                    result = encryptor.decryptEax(encrypted);
                } catch (GeneralSecurityException e) {
                    Log2.error("Failed to decrypt image for contact: " + jid.getLocalPart() +
                            " packet: " + packetId, e);
                }
            }
            return result;
        }
        catch (Exception e) {
            Log2.error("Failed to retrieve image", e);
            return null;
        }
    }

    @Override
    public synchronized void save(Jid jid, String packetId, byte[] data)
    {
        if (encryptor == null)
            throw new IllegalStateException("Secret key not set");

        SQLiteDatabase db = getWritableDatabase();

        EncryptedMessage encrypted = null;
        try {
            // Encryption runs before any row is written, so a failure returns early and leaves the
            // table untouched.
            encrypted = encryptor.encryptEax(data);
        }
        catch (GeneralSecurityException e) {
            Log2.warn("Failed to encrypt data for contact: " + jid.getLocalPart() +
                    " packet: " + packetId);

            return;
        }

        try {
            ContentValues values = new ContentValues();
            values.put("Contact", jid.getLocalPart());
            values.put("PacketId", packetId);
            values.put("InitializationVector", encrypted.getIv());
            values.put("EncodedData", encrypted.getCiphertext());
            // A second save for the same contact and packet ID breaks the unique index and falls
            // through to the update below.
            db.insertOrThrow("Images", null, values);
        }
        catch (SQLiteConstraintException e) {
            // If there is already an entry for this contact/packet id, we will update it
            ContentValues values = new ContentValues();
            // Only the IV and ciphertext are replaced; the row keeps its _id, contact and packet
            // ID.
            values.put("InitializationVector", encrypted.getIv());
            values.put("EncodedData", encrypted.getCiphertext());
            db.update("Images", values, "Contact = ? AND PacketId = ?", new String[] {
                            jid.getLocalPart(), packetId
            });
        }
        catch (Exception e) {
            // Any other failure is logged and the image is not stored, and the caller sees no
            // exception.
            Log2.error("Exception inserting sql", e);
        }
    }

    @Override
    public synchronized void delete2(Jid jid)
    {
        SQLiteDatabase db = getWritableDatabase();

        // Removes every image whose Contact equals the JID's local part.
        db.delete("Images", "Contact = ?", new String[] {
            jid.getLocalPart()
        });
    }


}
