/*
 * Persists file transfer metadata per contact and packet ID in its own SQLite database. The URI,
 * mime type, filename and thumbnail text columns are encrypted with a DataEncryptor built from the
 * app-wide secret key. save pulls fields from a FileTransferModel's contact, encrypts them, and
 * inserts a row or updates the row for a duplicate pair. findFileInfo and findFileInfos query by
 * contact and hand the cursor to parseCursor, which decrypts each row into a FileTransfer.
 * onUpgrade moves a version 1 database, whose columns held plain text, into the encrypted layout.
 */
package chat.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedList;
import java.util.List;

import net.jalvovia.Url;
import otr.DataEncryptor;
import sasl.Jid;
import storage.codec.BlobCodec;
import unnamed.AppConfig;
import unnamed.ChatItemModel;
import unnamed.FileInfoStore;
import unnamed.FileTransfer;
import unnamed.FileTransferModel;
import unnamed.Log2;
import util.StringUtils;

// FileTransfer MetaData Storage.
public class FileMetadataStorage extends SQLiteOpenHelper implements FileInfoStore {
	/**
	 * Initialized with the field, before the constructor body runs, so it is already set when
	 * SQLiteOpenHelper later calls onUpgrade on first database access.
	 */
	private DataEncryptor encryptor = new DataEncryptor(AppConfig.getInstance().getSecretKey());
	
	public FileMetadataStorage(Context context) {
		super(context, "FileMetadata.db", null, 2);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE fileMetaData"
			 + " (_id INTEGER PRIMARY KEY, contactJID TEXT,"
			 + "packetID TEXT,uri BLOB,mimetype BLOB,filename BLOB,"
			 + "length BIGINT,"
			 + "thumbnailStore INT,"
			 + "ThumbnailFilename BLOB,"
			 + "thumbnailSuffix BLOB);");
		
		db.execSQL("CREATE UNIQUE INDEX UIX_FILEMETADATA_CONTACT_PACKET ON fileMetaData (contactJID,packetID);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
		// Only a database at version 1 is migrated; any other old version falls through and its
		// schema is left as is.
		switch (oldV) {
		// 1 --> 2: Encrypt sensitive data
		case 1: migrateToV2(db); break;
		}
	}

	private void migrateToV2(SQLiteDatabase db) {
		if (encryptor == null) {
			throw new IllegalStateException("FileMetadaaStorage - Encryptor not set when upgrading to v2");			
		}
		
		db.beginTransaction();

		// Rename existing stuff
		db.execSQL("DROP INDEX IF EXISTS UIX_FILEMETADATA_CONTACT_PACKET;");
		db.execSQL("ALTER TABLE fileMetaData RENAME TO MetadataOldTable;");

		// Create placeholders to put upgraded data in
		db.execSQL("CREATE TABLE fileMetaData"
			 + " (_id INTEGER PRIMARY KEY, contactJID TEXT,"
			 + "packetID TEXT,uri BLOB,mimetype BLOB,filename BLOB,"
			 + "length BIGINT,"
			 + "thumbnailStore INT,"
			 + "ThumbnailFilename BLOB,"
			 + "thumbnailSuffix BLOB);");
		
		db.execSQL("CREATE UNIQUE INDEX UIX_FILEMETADATA_CONTACT_PACKET ON fileMetaData (contactJID,packetID);");

		// Move data
		Cursor c = db.query("MetadataOldTable", null, null, null, null, null, null);

		if (c.moveToFirst()) {
			do {
				String jid, pktID;
				String mimetype, uri, filename; 
				long length;
				String thumbnailFilename, thumbnailSuffix;
				int thumbnailStore;
				
				uri = c.getString(c.getColumnIndex("uri"));
				mimetype = c.getString(c.getColumnIndex("mimetype"));				
				filename = c.getString(c.getColumnIndex("filename"));
				length = c.getLong(c.getColumnIndex("length"));
				thumbnailStore = c.getInt(c.getColumnIndex("thumbnailStore"));
				thumbnailFilename = c.getString(c.getColumnIndex("ThumbnailFilename"));
				thumbnailSuffix = c.getString(c.getColumnIndex("thumbnailSuffix"));
				jid = c.getString(c.getColumnIndex("contactJID"));
				pktID = c.getString(c.getColumnIndex("packetID"));

				ContentValues cValues = new ContentValues();

				// Encrypt sensitive data
				cValues.put("uri", encryptor.encryptOrFallback(uri.getBytes()));
				cValues.put("mimetype", encryptor.encryptOrFallback(mimetype.getBytes()));
				cValues.put("filename", encryptor.encryptOrFallback(filename.getBytes()));

				cValues.put("length", length);
				
				cValues.put("thumbnailStore", thumbnailStore);
				// With thumbnailStore 0 the two thumbnail columns are encrypted and written; for
				// any other value, say 1, they stay NULL in the new row.
				if (thumbnailStore == 0) {
					// Thumbnail details are only written when thumbnailStore is 0
					BlobCodec.putEncryptedString(encryptor, cValues, "ThumbnailFilename", thumbnailFilename);
					BlobCodec.putEncryptedString(encryptor, cValues, "thumbnailSuffix", thumbnailSuffix);
				}

				cValues.put("contactJID", jid);
				cValues.put("packetID", pktID);
				
				try {
					db.insertOrThrow("fileMetaData", null, cValues);
				}
				catch (SQLiteConstraintException e) {
					cValues.remove("contactJID");
					cValues.remove("packetID");
					db.update("fileMetaData", cValues, "contactJID = ? AND packetID = ? ", new String[] { jid, pktID });
				}
			} while (c.moveToNext());
		}
		
		c.close();
		
		// Delete old table
		db.execSQL("DROP TABLE MetadataOldTable;");

		// Commit ...
		db.setTransactionSuccessful();
		db.endTransaction();

		Log2.log("MetadataStore", "Successfully upgrade database to v2");		
	}
	
	@Override
	public synchronized void save(ChatItemModel msg, String packetID, String contactID) {
		// Get file metadata
		Url transferUrl = ((FileTransferModel) msg).getContact().transferType;
		// Defaults to the empty string so a missing transfer URL is still stored, as an encrypted
		// empty value that parseCursor turns back into a null Url.
		String uri = "";
		if (transferUrl != null) {
			uri = transferUrl.toString();	// Null safe
		}
		String filename = ((FileTransferModel) msg).getContact().name;
		// The contact's fileId is the value that goes into the mimetype column below.
		String length = ((FileTransferModel) msg).getContact().fileId;
		long size = ((FileTransferModel) msg).getContact().size;
		
		String thumbnailFilename = ((FileTransferModel) msg).getContact().getHash();
		boolean thumbnailStore = ((FileTransferModel) msg).getContact().isLocal();	
		String thumbnailSuffix = ((FileTransferModel) msg).getContact().getChecksum();
		((FileTransferModel) msg).getContact().isThumbnailPending();

		// Open access to database
		SQLiteDatabase db = this.getWritableDatabase();

		// Create a new map of values, where column names are the keys
		ContentValues cValues = new ContentValues();

		cValues.put("contactJID", contactID);
		cValues.put("packetID", packetID);

		cValues.put("uri", encryptor.encryptOrFallback(uri.getBytes()));	// Sensitive info

		// Only store the mime type when it is set
		if (length != null) {
			// When the value is null the column is left out, so an insert stores NULL and an
			// update keeps the row's earlier mimetype; parseCursor maps NULL back to a null mime
			// type.
			cValues.put("mimetype", encryptor.encryptOrFallback(length.getBytes()));	// Sensitive info
		}
		
		cValues.put("filename", encryptor.encryptOrFallback(filename.getBytes()));		// Sensitive info
		cValues.put("length", size);
		
		// The boolean is bound as 1 or 0, which is the same 0 test the v2 migration uses for
		// thumbnailStore.
		cValues.put("thumbnailStore", thumbnailStore);

		// Thumbnail columns are written only when thumbnailStore is false; otherwise an insert
		// leaves them NULL and an update keeps their earlier values.
		if (!thumbnailStore) {
			BlobCodec.putEncryptedString(encryptor, cValues, "ThumbnailFilename", thumbnailFilename);
			BlobCodec.putEncryptedString(encryptor, cValues, "thumbnailSuffix", thumbnailSuffix);
		}
		
		try {
			// Insert the new row; on a duplicate contact/packet pair update the existing one
			db.insertOrThrow("fileMetaData", null, cValues);
		}
		catch (SQLiteConstraintException e) {
			// The key columns are removed so the update sets only the data columns of the row
			// matched by the where clause.
			cValues.remove("contactJID");
			cValues.remove("packetID");
			db.update("fileMetaData", cValues, "contactJID = ? AND packetID = ? ", new String[] { contactID, packetID });
		}
		catch (Exception e) {
			// Other failures are logged and swallowed, and the method returns normally without
			// storing anything.
			Log2.error("failed to insert sql" + e);
		}
	}

	@Override
	public synchronized FileTransfer findFileInfo(String contactJid, String packetid) {
		// Open access to database
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor c = db.query("fileMetaData", null, "contactJID = ? AND packetID = ?", new String[] { contactJid,
				packetid }, null, null, null);

		try {
			FileTransfer info = null;
			
			// parseCursor rewinds with moveToFirst, so the second call builds the same list and
			// getFirst takes its head. The unique index allows at most one match, and when there
			// is none, info stays null.
			if (parseCursor(c).size() > 0) {
				info = ((LinkedList<FileTransfer>) parseCursor(c)).getFirst();
			}
			
			return info;
		}
		finally {
			c.close();
		}
	}

	@Override
	public List<FileTransfer> findFileInfos(String conversationJid) {
		// Open access to database
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor c = db.query("fileMetaData", null, "contactJID = ?", new String[] { conversationJid }, null, null, null);

		try {
			// Returns an empty list, not null, when the contact has no rows.
			return parseCursor(c);
		}		
		finally {
			c.close();
		}
	}
	
	private List<FileTransfer> parseCursor(Cursor c) {
		LinkedList<FileTransfer> list = new LinkedList<FileTransfer>();

		if (c.moveToFirst()) {
			do {
				// Parse encrypted fields
				String uriStr = new String(encryptor.decryptOrFallback(c.getBlob(c.getColumnIndex("uri"))));
				Url uri = null;
				
				// A blank URI, such as the empty string save writes when there is no transfer URL,
				// yields a null Url instead of being parsed.
				if (!StringUtils.isBlank(uriStr)) {
					uri = Url.parse(uriStr);
				}
				
				String fn = new String(encryptor.decryptOrFallback(c.getBlob(c.getColumnIndex("filename"))));
				byte[] encMimetype = c.getBlob(c.getColumnIndex("mimetype"));				
				// mimetype can be NULL because save omits it when unset, so it is decrypted only
				// when present.
				String mimetype = (encMimetype != null) ? new String(encryptor.decryptOrFallback(encMimetype)) : null;
				long len = c.getLong(c.getColumnIndex("length"));

				// Thumbnail details are not read here
				list.add(new FileTransfer(uri, fn, mimetype, len, null, null));
			} while (c.moveToNext());
		}

		return list;
	}

	@Override
	public void removeFileInfos(Jid jid) {
		// Open access to database
		SQLiteDatabase db = this.getWritableDatabase();
		
		// Only rows whose contactJID equals the JID's bare form are deleted.
		db.delete("fileMetaData", "contactJID = ?", new String[] { jid.toBareJid() });
	}
}
