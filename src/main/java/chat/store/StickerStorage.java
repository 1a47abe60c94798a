/*
 * Stores one sticker reference per chat message in its own SQLite database, keyed by contact and
 * packet ID, with the reference encrypted under the app-wide secret key. save takes the name from
 * a MessageData, writes it into the uri column, and inserts or updates the row. loadSticker
 * decrypts the value back into a new MessageData wrapping the given Message, and loadMessage
 * delegates to it. onUpgrade turns a version 1 table with plain-text uri values into the encrypted
 * layout.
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
import unnamed.MessageData;
import unnamed.NotificationSink;
import javax.crypto.spec.SecretKeySpec;

public class StickerStorage extends ChatStorageBase implements NotificationSink {
	@Override
	public ChatItemModel loadMessage(Message msg, String fromJid, String pktID) {
		return loadSticker(msg, fromJid, pktID);
	}

	public StickerStorage(Context context) {
		super(context, "ChatSticker.db", null, 2);

		// Create an encryptor which uses the app-wide secret key
		SecretKeySpec key = AppConfig.getInstance().getSecretKey();
		// Set before any database access, so migrateToV2 finds it non-null when SQLiteOpenHelper
		// triggers an upgrade.
		encryptor = new DataEncryptor(key);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
		switch (oldV) {
		// 1 --> 2: Encrypt sticker URI data
		case 1: migrateToV2(db); break;
		}
	}

	private synchronized void migrateToV2(SQLiteDatabase db) {
		
		if (encryptor == null) {
			throw new IllegalStateException("StickerStorage - Encryptor not set when upgrading to v2");			
		}
		
		db.beginTransaction();

		// Rename existing stuff
		db.execSQL("DROP INDEX IF EXISTS UIX_CHATSTICKER_CONTACT_PACKET;");
		// SQLite table names ignore case, so ChatSticker and chatSticker name the same table, and
		// the rename must happen before the new one is created.
		db.execSQL("ALTER TABLE ChatSticker RENAME TO StickerOldTable;");

		// Create placeholders to put upgraded data in
		db.execSQL("CREATE TABLE chatSticker (_id INTEGER PRIMARY KEY,contactJID TEXT,packetID TEXT,uri BLOB);");
		db.execSQL("CREATE UNIQUE INDEX UIX_CHATSTICKER_CONTACT_PACKET ON chatSticker (contactJID , packetID );");

		// Move data
		Cursor c = db.query("StickerOldTable", null, null, null, null, null, null);

		if (c.moveToFirst()) {
			do {
				String contactJid = c.getString(c.getColumnIndex("contactJID"));
				String packetID = c.getString(c.getColumnIndex("packetID"));
				// Old uri values are plain text; their default-charset bytes are what gets
				// encrypted below.
				String address = c.getString(c.getColumnIndex("uri"));

				ContentValues cValues = new ContentValues();
				cValues.put("contactJID", contactJid);
				cValues.put("packetID", packetID);

				byte[] encUri = encryptor.encryptOrFallback(address.getBytes());
				cValues.put("uri", encUri);
				
				try {
					db.insertOrThrow("chatSticker", null, cValues);
				}
				catch (SQLiteConstraintException e) {
					// Should an insert meet the unique index, the later URI replaces the earlier
					// one on the existing row.
					cValues.remove("contactJID");
					cValues.remove("packetID");
					db.update("chatSticker", cValues, "contactJID = ? AND packetID = ? ", new String[] { contactJid,
							packetID });
				}

			} while (c.moveToNext());
		}
		
		c.close();
		
		// Delete old table
		db.execSQL("DROP TABLE StickerOldTable;");

		// Commit ...
		db.setTransactionSuccessful();
		db.endTransaction();

		Log2.log("ChatStickerStore", "Successfully upgrade database to v2");		
	}

	@Override
	public synchronized void save(ChatItemModel msg, String contactID, String packetID) {
		SQLiteDatabase db = this.getWritableDatabase();

		// The message's name is the sticker reference that ends up in the uri column.
		String sticker = ((MessageData) msg).getName();

		// Create a new map of values, where column names are the keys
		ContentValues cValues = new ContentValues();

		cValues.put("contactJID", contactID);
		cValues.put("packetID", packetID);

		// Encrypt URI before storing
		byte[] encUri = encryptor.encryptOrFallback(sticker.getBytes());
		cValues.put("uri", encUri);

		try {
			// Insert the new row; on a duplicate contact/packet pair update the existing one
			db.insertOrThrow("chatSticker", null, cValues);
		}
		catch (SQLiteConstraintException e) {
			cValues.remove("contactJID");
			cValues.remove("packetID");
			db.update("chatSticker", cValues, "contactJID = ? AND packetID = ? ", new String[] { contactID, packetID });
		}
		catch (Exception e) {
			// Other failures are logged, and the sticker is not stored.
			Log2.error("Failed to insert SQL" + e);
		}
	}

	public synchronized MessageData loadSticker(Message msg, String fromJid, String pktID) {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor c = db.query("chatSticker", null, "contactJID = ? AND packetID = ?", new String[] { fromJid, pktID },
				null, null, null);

		try {
			if (c.moveToFirst()) {
				// Read encrypted URI
				byte[] encUri = c.getBlob(c.getColumnIndex("uri"));
				String uri = new String(encryptor.decryptOrFallback(encUri));
				
				// Returning inside try still runs the finally block, so the cursor is closed on
				// both the found and the not-found paths.
				return new MessageData(uri, msg);
			}
		}
		finally {
			c.close();
		}

		// null tells the caller there is no sticker row for this contact and packet.
		return null;
	}

	@Override
	protected String createTableSql() {
		return "CREATE TABLE chatSticker (_id INTEGER PRIMARY KEY,contactJID TEXT,packetID TEXT,uri BLOB);";
	}

	@Override
	protected String createIndexSql() {
		return "CREATE UNIQUE INDEX UIX_CHATSTICKER_CONTACT_PACKET ON chatSticker (contactJID , packetID );";
	}

	@Override
	protected String tableName() {
		return "chatSticker";
	}
}
