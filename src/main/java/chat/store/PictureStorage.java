/*
 * Stores a low-resolution image, with its width and height, for each chat message in its own
 * SQLite database, keyed by contact and packet ID. The image bytes are encrypted under the
 * app-wide secret key. save takes the data from a ChatMessageModel2 and inserts or updates the
 * row. loadPicture reads and decrypts the row into a new ChatMessageModel2 built from the given
 * Message, and loadMessage delegates to it. ChatStorageBase runs the table and index SQL from the
 * overrides at the end on creation, while onUpgrade re-encrypts a version 1 table.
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
import unnamed.ChatMessageModel2;
import unnamed.Log2;
import unnamed.Message;
import unnamed.NotificationStore;
import javax.crypto.spec.SecretKeySpec;

public class PictureStorage extends ChatStorageBase implements NotificationStore {
	@Override
	public ChatItemModel loadMessage(Message msg, String fromJid, String pktID) {
		return loadPicture(msg, fromJid, pktID);
	}

	public PictureStorage(Context context) {
		super(context, "chatPicture.db", null, 2);

		// Create an encryptor which uses the app-wide secret key
		SecretKeySpec key = AppConfig.getInstance().getSecretKey();
		// Assigned after the super call but before any database access, since SQLiteOpenHelper
		// opens lazily; migrateToV2 throws if this is still null.
		encryptor = new DataEncryptor(key);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
		// Version 1 is the only starting point handled; other old versions pass through with no
		// change.
		switch (oldV) {
		// 1 --> 2: Encrypt image data
		case 1: migrateToV2(db); break;
		}
	}

	private synchronized void migrateToV2(SQLiteDatabase db) {
		
		if (encryptor == null) {
			throw new IllegalStateException("PictureStorage - Encryptor not set when upgrading to v2");			
		}
		
		db.beginTransaction();

		// Rename existing stuff
		db.execSQL("DROP INDEX IF EXISTS UIX_CHAT_PICTURE_CONTACT_PACKET;");
		// Renaming must come before chatPicture is created, since the new table reuses the name.
		db.execSQL("ALTER TABLE chatPicture RENAME TO PictureOldTable;");

		// Create placeholders to put upgraded data in
		db.execSQL("CREATE TABLE chatPicture (_id INTEGER PRIMARY KEY,lowResolutionImage BLOB,"
			 + "width INTEGER,height INTEGER,packetID TEXT,contactJID TEXT);");
		
		db.execSQL("CREATE UNIQUE INDEX UIX_CHAT_PICTURE_CONTACT_PACKET "
			 + "ON chatPicture (contactJID,packetID);");

		// Move data
		Cursor c = db.query("PictureOldTable", null, null, null, null, null, null);

		if (c.moveToFirst()) {
			do {
				// Each old row is read in full and rewritten with only the image encrypted; width,
				// height and the key pair carry over unchanged.
				String jid = c.getString(c.getColumnIndex("ContactJID"));
				byte[] image = c.getBlob(c.getColumnIndex("LowResolutionImage"));
				int height = c.getInt(c.getColumnIndex("heigth"));	// Column name as spelled in the v1 schema
				int width = c.getInt(c.getColumnIndex("width"));
				String pktID = c.getString(c.getColumnIndex("packetID"));

				ContentValues cValues = new ContentValues();
				cValues.put("contactJID", jid);

				// Migrated and newly saved rows go through the same encryptOrFallback, so
				// loadPicture decrypts both alike.
				byte[] encImage = encryptor.encryptOrFallback(image);
				cValues.put("lowResolutionImage", encImage);

				cValues.put("width", width);
				cValues.put("height", height);
				cValues.put("packetID", pktID);
				
				try {
					db.insertOrThrow("chatPicture", null, cValues);
				}
				catch (SQLiteConstraintException e) {
					cValues.remove("contactJID");
					cValues.remove("packetID");
					db.update("chatPicture", cValues, "contactJID = ? AND packetID = ? ", new String[] { jid, pktID });
				}
			} while (c.moveToNext());
		}
		
		c.close();
		
		// Delete old table
		db.execSQL("DROP TABLE PictureOldTable;");

		// Commit ...
		db.setTransactionSuccessful();
		db.endTransaction();

		Log2.log("ChatPictureStore", "Successfully upgrade database to v2");		
	}

	@Override
	public synchronized void save(ChatItemModel msg, String contactID, String packetID) {
		// Get data to be written
		byte[] lowResolutionImage = ((ChatMessageModel2) msg).getData();
		// Width travels in the status field and height in the retries field; loadPicture reverses
		// this mapping, so both sides must change together.
		int width = ((ChatMessageModel2) msg).getStatus();
		int height = ((ChatMessageModel2) msg).getRetries();

		// Open access to database
		SQLiteDatabase db = this.getWritableDatabase();

		// Create a new map of values, where column names are the keys
		ContentValues cValues = new ContentValues();

		cValues.put("contactJID", contactID);
		cValues.put("packetID", packetID);
		
		// Encrypt image before storing
		byte[] encImage = encryptor.encryptOrFallback(lowResolutionImage);
		cValues.put("lowResolutionImage", encImage);
		
		cValues.put("width", width);
		cValues.put("height", height);

		try {
			// Insert the new row; on a duplicate contact/packet pair update the existing one
			db.insertOrThrow("chatPicture", null, cValues);
		}
		catch (SQLiteConstraintException e) {
			// On a duplicate contact and packet pair, only image, width and height are rewritten
			// on the existing row.
			cValues.remove("contactJID");
			cValues.remove("packetID");
			db.update("chatPicture", cValues, "contactJID = ? AND packetID = ? ", new String[] { contactID, packetID });
		}
		catch (Exception e) {
			// Other errors are only logged, and the picture is not stored.
			Log2.error("failed to insert sql" + e);
		}
	}

	public synchronized ChatMessageModel2 loadPicture(Message msg, String fromJid, String pktID) {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor c = db.query("chatPicture", null, "contactJID = ? AND packetID = ?", new String[] { fromJid, pktID },
				null, null, null);

		// Stays null when no row matches the contact and packet pair.
		ChatMessageModel2 message = null;

		try {
			if (c.moveToFirst()) {
				message = new ChatMessageModel2(msg);

				// Parse image data
				byte[] encLowResImage = c.getBlob(c.getColumnIndex("lowResolutionImage"));
				// decryptOrFallback is the counterpart of the encryptOrFallback used by save and
				// by the migration.
				byte[] lowResImage = encryptor.decryptOrFallback(encLowResImage);

				int height = c.getInt(c.getColumnIndex("height"));
				int width = c.getInt(c.getColumnIndex("width"));

				message.setData(lowResImage);
				message.setStatus(width);
				message.setRetries(height);
			}
		}
		finally {
			c.close();
		}

		return message;
	}

	@Override
	protected String createTableSql() {
		return "CREATE TABLE chatPicture (_id INTEGER PRIMARY KEY,lowResolutionImage BLOB,"
			 + "width INTEGER,height INTEGER,packetID TEXT,contactJID TEXT);";
	}

	@Override
	protected String createIndexSql() {
		return "CREATE UNIQUE INDEX UIX_CHAT_PICTURE_CONTACT_PACKET "
			 + "ON chatPicture (contactJID,packetID);";
	}

	@Override
	protected String tableName() {
		return "chatPicture";
	}
}
