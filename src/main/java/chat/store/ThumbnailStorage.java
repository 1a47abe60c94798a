/*
 * Caches thumbnail images in a separate SQLite database, keyed by filename. Each Bitmap2 is
 * encoded through the ImageUtilProvider, and the bytes are encrypted with a DataEncryptor built
 * from the app-wide secret key. save inserts a row, or replaces the image of the row whose
 * filename already exists under the unique index. migrateToV2 moves a table of unencrypted images
 * into the same layout with the images encrypted.
 */
package chat.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.image.Bitmap2;
import app.services.ImageUtilProvider;
import otr.DataEncryptor;
import unnamed.AppConfig;
import unnamed.Log2;
import unnamed.SettingsSaver;

public class ThumbnailStorage extends SQLiteOpenHelper implements SettingsSaver {
	/**
	 * Initialized with the field, so it exists before any database open can trigger onUpgrade.
	 */
	private DataEncryptor encryptor = new DataEncryptor(AppConfig.getInstance().getSecretKey());
	
	public ThumbnailStorage(Context context) {
		super(context, "thumbnail.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Create database
		db.execSQL("CREATE TABLE Thumbnail (_id INTEGER PRIMARY KEY, filename TEXT,image BLOB);");
		// The unique index on filename is what sends a repeated save for the same filename into
		// the update branch.
		db.execSQL("CREATE UNIQUE INDEX UIX_THUMBNAIL_CONTACT ON Thumbnail (filename);");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
		switch (oldV) {
		// 1 --> 2: Encryption was added
		case 1: migrateToV2(db); break;
		}		
	}
		
	private void migrateToV2(SQLiteDatabase db) {
		if (encryptor == null) {
			throw new IllegalStateException("Encryptor not set when upgrading to v2");			
		}
		
		db.beginTransaction();
		
		// The index goes first so its name can be reused on the new table.
		db.execSQL("DROP INDEX IF EXISTS UIX_THUMBNAIL_CONTACT;");
		db.execSQL("ALTER TABLE Thumbnail RENAME TO ThumbnailOldTable;");
		
		// Create placeholders to put upgraded data in
		db.execSQL("CREATE TABLE Thumbnail (_id INTEGER PRIMARY KEY, filename TEXT,image BLOB);");
		db.execSQL("CREATE UNIQUE INDEX UIX_THUMBNAIL_CONTACT ON Thumbnail (filename);");
		
		// Move data
		Cursor c = db.query("ThumbnailOldTable", null, null, null, null, null, null);
		
		if (c.moveToFirst()) {
			do {
				String filename;
				byte[] image;
				
				filename = c.getString(c.getColumnIndex("filename"));
				image = c.getBlob(c.getColumnIndex("image"));
				
				// Create map of values
				ContentValues cValues = new ContentValues();
				
				cValues.put("filename", filename);
				// Only the image blob is encrypted; the filename stays plain so the filename = ?
				// where clause can still match it.
				cValues.put("image", encryptor.encryptOrFallback(image));
				
				try {
					db.insertOrThrow("Thumbnail", null, cValues);
				}
				catch (SQLiteConstraintException e) {
					// Only the image is updated, and the filename remains the lookup key.
					cValues.remove("filename");
					db.update("Thumbnail", cValues, "filename = ?", new String[] { filename });
				}
			} while (c.moveToNext());
		}
		
		c.close();
		
		// Delete old table
		db.execSQL("DROP TABLE ThumbnailOldTable;");
		
		// Commit ...
		db.setTransactionSuccessful();
		db.endTransaction();
		
		Log2.log("ThumbnailStorage", "Successfully upgrade database to v2");
	}
	
	@Override
	public synchronized void save(String filename, Bitmap2 b) {
		// Open access to database
		SQLiteDatabase db = this.getWritableDatabase();

		// Encoding runs before the try block, so a failing encode throws out of save instead of
		// reaching the catch clauses.
		byte[] arr = ImageUtilProvider.get().encodeImage(b);
		
		// Create map of values
		ContentValues cValues = new ContentValues();
		
		cValues.put("filename", filename);
		cValues.put("image", encryptor.encryptOrFallback(arr));
		
		try {
			db.insertOrThrow("Thumbnail", null, cValues);
		}
		catch (SQLiteConstraintException e) {
			cValues.remove("filename"); 
			// The existing row keeps its filename and gets the newly encrypted image.
			db.update("Thumbnail", cValues, "filename = ?", new String[] { filename });
		}
		catch (Exception e) {
			// Other insert errors are logged only, and the thumbnail is not stored.
			Log2.error("failed to insert sql" + e);
		}
	}
}
