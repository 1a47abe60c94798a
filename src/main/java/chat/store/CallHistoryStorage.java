/*
 * Keeps call details for chat messages in their own SQLite database, with a unique index allowing
 * one row per contact and packet ID pair. save copies a message's status and timestamp into the
 * callStatus and callDuration columns. It inserts a new row, or updates the existing one when the
 * pair is already stored. loadCallHistory reads both values back onto a fresh ChatMessage built
 * from the given Message, and loadMessage is the interface entry point that delegates to it. The
 * values are stored as plain integers, and the inherited encryptor is never used here.
 */
package chat.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import unnamed.ArchiveSaver;
import unnamed.ChatItemModel;
import unnamed.ChatMessage;
import unnamed.Log2;
import unnamed.Message;

// call history data
public class CallHistoryStorage extends ChatStorageBase implements ArchiveSaver {
	@Override
	public ChatItemModel loadMessage(Message msg, String fromJid, String pktID) {
		return loadCallHistory(msg, fromJid, pktID);
	}

	public CallHistoryStorage(Context context) {
		// At schema version 1 there is no earlier layout to migrate from, which is why onUpgrade
		// is empty.
		super(context, "chatCallHistory.db", null, 1);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
		// Nothing to upgrade
	}

	public void save(ChatItemModel msg, String contactID, String packetID) {
		// The status and timestamp fields carry call status and call duration, and loadCallHistory
		// writes them back into the same two fields, so both sides must change together.
		int callStatus = ((ChatMessage) msg).getStatus();
		long callDuration = ((ChatMessage) msg).getTimestamp();

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues cValues = new ContentValues();

		cValues.put("contactJID", contactID);
		cValues.put("packetID", packetID);
		cValues.put("callStatus", callStatus);
		cValues.put("callDuration", callDuration);

		// A second save for the same contact and packet hits the unique index, so the constraint
		// handler rewrites status and duration on the existing row instead of adding one.
		try {
			db.insertOrThrow("chatCallHistory", null, cValues);
		}
		catch (SQLiteConstraintException e) {
			cValues.remove("contactJID");
			cValues.remove("packetID");
			db.update("chatCallHistory", cValues, "contactJID = ? AND packetID = ? ", new String[] { contactID,
					packetID });
		}
		catch (Exception e) {
			// Any other failure is only logged, and the method returns normally without storing
			// anything.
			Log2.error("failed to insert sql" + e);
		}
	}

	public ChatMessage loadCallHistory(Message msg, String fromJid, String pktID) {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor c = db.query("chatCallHistory", null, "contactJID = ? AND packetID = ?", new String[] { fromJid, pktID },
				null, null, null);

		// Stays null when no row matches, and callers receive that null unchanged.
		ChatMessage message = null;

		try {
			if (c.moveToFirst()) {
				message = new ChatMessage(msg);
				int callStatus = c.getInt(c.getColumnIndex("callStatus"));
				long callDuration = c.getLong(c.getColumnIndex("callDuration"));

				((ChatMessage) message).setStatus(callStatus);
				((ChatMessage) message).setTimestamp(callDuration);
			}
		}
		finally {
			c.close();
		}
		
		return message;
	}

	@Override
	protected String createTableSql() {
		return "CREATE TABLE chatCallHistory (_id INTEGER PRIMARY KEY,callStatus INTEGER,"
				+ "callDuration INTEGER,packetID TEXT,contactJID TEXT);";
	}

	@Override
	protected String createIndexSql() {
		return "CREATE UNIQUE INDEX UIX_CHAT_CALL_HISTORY_CONTACT_PACKET ON chatCallHistory (contactJID,packetID);";
	}

	@Override
	protected String tableName() {
		return "chatCallHistory";
	}
}
