/*
 * Persists a place attached to a chat message in table chatPlace of chatPlace.db, keyed by contact
 * and packet id with a unique index. save encrypts only the address into the placeID column,
 * inserting a row or falling back to an update when the pair already exists. loadPlace builds a
 * PlaceInfo either from that placeID blob or, for rows without it, from separate encrypted name,
 * address, latitude and longitude columns. It then wraps the PlaceInfo in a ChatEntry. This class
 * keeps its own encryptor2 field, and its methods are not synchronized.
 */
package chat.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import app.ui.helpers.ByteUtils2;
import otr.DataEncryptor;
import unnamed.AppConfig;
import unnamed.ChatEntry;
import unnamed.ChatItemModel;
import unnamed.Message;
import unnamed.MessageSaver;
import unnamed.PlaceInfo;
import javax.crypto.spec.SecretKeySpec;

public class ChatPlaceDatabase extends ChatStorageBase implements MessageSaver {
    /**
     * Built from the config secret key at construction; every column this class writes or reads
     * passes through it.
     */
    private DataEncryptor encryptor2;

    public ChatPlaceDatabase(Context context) {
        // Schema version 2, so databases created at version 1 go through onUpgrade.
        super(context, "chatPlace.db", null, 2);
        SecretKeySpec key = AppConfig.getInstance().getSecretKey();
        encryptor2 = new DataEncryptor(key);
    }

    @Override
    protected String createTableSql() {
        return "CREATE TABLE chatPlace (_id INTEGER PRIMARY KEY,contactJID TEXT,packetID TEXT,placeID BLOB,placeName BLOB,address BLOB,latitude BLOB,longitude BLOB);";

    }

    @Override
    protected String createIndexSql() {
        return "CREATE UNIQUE INDEX UIX_CHAT_PLACE_CONTACT_PACKET ON chatPlace( contactJID,packetID);";
    }

    @Override
    protected String tableName() {
        return "chatPlace";
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only an upgrade from version 1 is handled, by adding the placeID column; any other old
        // version throws IllegalStateException, so opening the database fails.
        switch (oldVersion) {
            case 1:
                db.execSQL("ALTER TABLE chatPlace ADD COLUMN placeID TEXT");
                break;
            default:
                throw new IllegalStateException("cannot upgrade from version " + oldVersion);
        }
    }

    @Override
    public void save(ChatItemModel model, String contactJid, String messageId) {
        SQLiteDatabase database = getWritableDatabase();
        // model.getSource() must be a PlaceInfo or the cast throws; only its address is written,
        // so title, phone and coordinates are not stored by this method.
        PlaceInfo info = (PlaceInfo) model.getSource();
        ContentValues values = new ContentValues();
        values.put("contactJID", contactJid);
        values.put("packetID", messageId);
        // getBytes uses the platform default charset, matching the new String used when loadPlace
        // decodes the column.
        byte[] placeID = encryptor2.encryptOrFallback(info.getAddress().getBytes());
        values.put("placeID", placeID);

        try {
            // A duplicate contact and packet pair throws SQLiteConstraintException and is turned
            // into an update below.
            database.insertOrThrow(tableName(), null, values);
        } catch (SQLiteConstraintException e) {
            // remove not changed parts of index
            values.remove("contactJID");
            values.remove("packetID");
            // With the key columns removed, only placeID is rewritten on the existing row.
            database.update(tableName(), values, "contactJID = ? AND packetID = ?", new String[]{contactJid, messageId});
        }
    }

    public ChatEntry loadPlace(Message sender, String contactJid, String messageId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor query = db.query(tableName(), null, "contactJID = ? AND packetID = ?", new String[]{contactJid, messageId}, null, null, null);
        try {
        // The column index does not depend on cursor position, so it can be taken before
        // moveToFirst.
        int placeIndex = query.getColumnIndex("placeID");

        if (query.moveToFirst()) {
            byte[] bytes = query.getBlob(placeIndex);

            PlaceInfo info = new PlaceInfo();

            // older rows have no placeID and keep the place split into separate columns
            if (bytes == null || bytes.length == 0) {
                // Each legacy column is decrypted on its own, and the address column goes into
                // setPhone, not setAddress.
                int indexPlaceName = query.getColumnIndex("placeName");
                int indexAddress =  query.getColumnIndex("address");
                int indexLatitude = query.getColumnIndex("latitude");
                int indexLonditude =query.getColumnIndex("longitude");

                byte[] blob2 = query.getBlob(indexPlaceName);
                byte[] placeNameBytes = encryptor2.decryptOrFallback(blob2);
                byte[] blob3 = query.getBlob(indexAddress);
                byte[] addressBytes = encryptor2.decryptOrFallback(blob3);
                byte[] latitudeBytes = encryptor2.decryptOrFallback(query.getBlob(indexLatitude));
                byte[] longitudeBytes = encryptor2.decryptOrFallback(query.getBlob(indexLonditude));

                info.setTitle(new String(placeNameBytes));
                info.setPhone(new String(addressBytes));
                // bytesToDouble turns each decrypted coordinate blob back into a double.
                info.setLatitude(ByteUtils2.bytesToDouble(latitudeBytes));
                info.setLongitude(ByteUtils2.bytesToDouble(longitudeBytes));

            } else {
                // Rows with placeID carry only the address, so the returned PlaceInfo has just
                // that field set.
                byte[] addressBytes = encryptor2.decryptOrFallback(bytes);
                info.setAddress(new String(addressBytes));
            }

            return new ChatEntry(sender, info);
        }

        // No matching row gives null rather than an empty ChatEntry.
        return null;
        } finally {
            // Closes the cursor on both the entry return and the null return.
            query.close();
        }
    }

    @Override
    public ChatItemModel loadMessage(Message sender, String contactJid, String messageId) {
        return loadPlace(sender, contactJid, messageId);
    }
}
