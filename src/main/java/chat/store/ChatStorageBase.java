/*
 * Shared SQLite helper for the per-message chat stores. Each subclass supplies its table SQL,
 * unique index SQL and table name, and onCreate runs the table SQL before the index SQL because
 * the index refers to the table.
 */
package chat.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import otr.DataEncryptor;
import unnamed.MessageStore;

public abstract class ChatStorageBase extends SQLiteOpenHelper implements MessageStore {
	/**
	 * Stays null unless a subclass assigns it, as the picture and sticker stores do in their
	 * constructors.
	 */
	protected DataEncryptor encryptor;
	
	public ChatStorageBase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createTableSql());
		db.execSQL(createIndexSql());
	}

	abstract protected String createTableSql();
	abstract protected String createIndexSql();
	abstract protected String tableName();
	
	/**
	 * Opens a transaction that commitAndClose must end; SQLiteDatabase transactions belong to the
	 * thread that began them, so both calls belong on the same thread.
	 */
	public void beginWrite() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
	}

	public void commitAndClose() {
		SQLiteDatabase db = this.getWritableDatabase();
		// Commit changes and close
		db.setTransactionSuccessful();
		db.endTransaction();
		
		// Closing the helper means the next getWritableDatabase or getReadableDatabase call
		// reopens the database.
		close();
	}

	public synchronized void deleteByContact(String contactJid) {
		SQLiteDatabase db = this.getWritableDatabase();
		String whereClause = "contactJID = ?";
				
		db.delete(tableName(), whereClause, new String[] { contactJid });
	}
}
