/*
 * Stores chat items for each contact in a SQLite table. The body is encrypted with the app
 * config's secret key, and item types 2 to 9 are sent to per-type storages resolved in the
 * constructor. saveMessages opens those storages and writes one row per item, inserting it or
 * updating the existing row with the same contact and packet ID. It then commits the table, then
 * the storages. The read methods query rows and rebuild items through readEntries, which reverses
 * the cursor order and passes types other than 1 and -1 to the matching storage. removeMessage
 * clears a contact from every storage and from the table.
 */
package chat.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import util.StringUtils;
import otr.DataEncryptor;
import sasl.Jid;
import unnamed.AppConfig;
import unnamed.ArchiveSaver;
import unnamed.ChatHistory;
import unnamed.ChatItemModel;
import unnamed.ContactExporter;
import unnamed.Log2;
import unnamed.Message;
import unnamed.MessageSaver;
import unnamed.MessageState;
import unnamed.MessageStore2;
import unnamed.MessageWriter;
import unnamed.NotificationSink;
import unnamed.NotificationStore;
import unnamed.RecordSaver;
import unnamed.Saver;
import unnamed.ServiceContainer;
import unnamed.TextMessageRoute;

public class ChatEntryStore extends SQLiteOpenHelper implements MessageStore2
{
	
	/**
	 * Last packet-ID sequence number, shared by every instance. -1 means it is not yet seeded, and
	 * generatePacketId keeps it within 0 to 65535.
	 */
	private static int nextSequence = -1;
	/**
	 * Per-type storages keyed by the value written to the model column. Type 1 has no entry, and
	 * saveMessages and readEntries handle it without a storage.
	 */
	private SparseArray<ChatStorageBase> models;
    /**
     * Encrypts the Message column on write and decrypts it on read. It is assigned at the end of
     * the constructor, before any database is opened, so migrateToV2 finds it set.
     */
    private DataEncryptor encryptor;

    public ChatEntryStore(Context context)
    {
    	
        // Schema version 4. SQLiteOpenHelper runs onCreate or onUpgrade when the database is first
        // opened, not in this constructor.
        super(context, "ChatEntry.db", null, 4);
        try 
        {
        	// Each service is cast to ChatStorageBase, so every object resolved here must be of
        	// that type or the cast throws ClassCastException.
        	ChatStorageBase model2 = (ChatStorageBase) ServiceContainer.resolve(ContactExporter.class);
        	ChatStorageBase model3 = (ChatStorageBase) ServiceContainer.resolve(NotificationStore.class); 
        	ChatStorageBase model4 = (ChatStorageBase) ServiceContainer.resolve(NotificationSink.class);
        	ChatStorageBase model5 = (ChatStorageBase) ServiceContainer.resolve(ArchiveSaver.class);
        	ChatStorageBase model6 = (ChatStorageBase) ServiceContainer.resolve(RecordSaver.class);
        	ChatStorageBase model7 = (ChatStorageBase) ServiceContainer.resolve(MessageWriter.class);
        	ChatStorageBase model8 = (ChatStorageBase) ServiceContainer.resolve(MessageSaver.class);
        	ChatStorageBase model9 = (ChatStorageBase) ServiceContainer.resolve(Saver.class);
        	// Keys 2 to 9 must match the item types that saveMessages writes to the model column
        	// and readEntries looks up.
        	models = new SparseArray();
        	models.put(2, model2);
        	models.put(3, model3);
        	models.put(4, model4);
        	models.put(5, model5);
        	models.put(6, model6);
        	models.put(7, model7);
        	models.put(8, model8);
        	models.put(9, model9);
        } 
        catch (IllegalAccessException e) 
        {
              e.printStackTrace();
        } 
        catch (InstantiationException e) 
        {
              e.printStackTrace();
        }
        encryptor = new DataEncryptor(AppConfig.getInstance().getSecretKey());
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // New installs get the full version-4 schema directly, so onUpgrade never runs for them.
        database.execSQL("CREATE TABLE Entries (_id INTEGER PRIMARY KEY, Message BLOB,IsReceiptWasRequested BOOLEAN," +
                "EncryptedMesssage TEXT,DeliveryState INTEGER,MessageBurnAt INTEGER,MillisBeforeBurn INTEGER," +
                "timestamp INTEGER,IsFromUser BOOLEAN,ContactJID TEXT,model INT,Resource TEXT,Type TEXT," +
                "fromJID TEXT,toJID TEXT,MessagePacketID TEXT);");
        // The unique (ContactJID, MessagePacketID) pair makes insertOrThrow fail on a repeated
        // message. saveMessages and migrateToV2 turn that failure into an update of the existing
        // row.
        database.execSQL("CREATE UNIQUE INDEX UIX_CHAT_ENTRY_CONTACT_PACKET ON Entries (ContactJID,MessagePacketID);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
    	// Every path ends at version 4. From 1 the table is rebuilt with all columns. From 2,
    	// Resource and Type are added, then fromJID and toJID. From 3, only fromJID and toJID are
    	// added. Any other old version throws.
    	int db_version = oldVersion;
        if (db_version == 1) 
        {
            migrateToV2(database);
            // The rebuilt table already has every version-4 column, so the ALTER steps must be
            // skipped; SQLite would reject them as duplicate columns.
            return;
        }
        if (db_version == 2)
        	addResourceAndType(database);
        else if (db_version != 3)
        	throw new IllegalStateException("cannot upgrade from version " + oldVersion);
        
        addFromAndToColumns(database);
    }

    private void addFromAndToColumns(SQLiteDatabase database) 
    {
    	database.execSQL("ALTER TABLE Entries ADD COLUMN fromJID TEXT");
    	database.execSQL("ALTER TABLE Entries ADD COLUMN toJID TEXT");
    }

	private void addResourceAndType(SQLiteDatabase database) 
	{
		database.execSQL("ALTER TABLE Entries ADD COLUMN Resource TEXT");
		// Rows that existed before this column get CHAT as their type, so readEntries always has a
		// type string to parse for them.
		database.execSQL("ALTER TABLE Entries ADD COLUMN Type TEXT DEFAULT '" + Message.MessageType.CHAT.toString() + "'");
	}

	private void migrateToV2(SQLiteDatabase database) 
	{
		  	
		  	// Old rows hold the body as plain text, and every copied row is encrypted below, so
		  	// the encryptor must exist before any row is read.
		  	if (encryptor == null)
		  		throw new IllegalStateException("ChatEntry - Encryptor not set when upgrading to v2");
	
	        // The rename, rebuild, copy and drop all run in one transaction and commit together
	        // only after the old table is dropped.
	        database.beginTransaction();
	
	        // Drop the old index
	        database.execSQL("DROP INDEX IF EXISTS UIX_CHAT_ENTRY_CONTACT_PACKET;");
	
	        // And rename the old table
	        database.execSQL("ALTER TABLE Entries RENAME TO EntriesOldTable;");
	
	        // Create a new table
	        database.execSQL("CREATE TABLE Entries (_id INTEGER PRIMARY KEY, Message BLOB,IsReceiptWasRequested BOOLEAN," +
					                "EncryptedMesssage TEXT,DeliveryState INTEGER,MessageBurnAt INTEGER,MillisBeforeBurn INTEGER," +
					                "timestamp INTEGER,IsFromUser BOOLEAN,ContactJID TEXT,model INT,Resource TEXT,Type TEXT," +
					                "fromJID TEXT,toJID TEXT,MessagePacketID TEXT);");
					        database.execSQL("CREATE UNIQUE INDEX UIX_CHAT_ENTRY_CONTACT_PACKET ON Entries (ContactJID,MessagePacketID);");

	        // Now load everything from the old database
	        Cursor cursor = database.query("EntriesOldTable", null, null, null, null, null, null);
	        // Rows are copied one at a time because each body has to pass through the encryptor in
	        // Java before it is inserted.
	        if (cursor.moveToFirst())
	        {
	            do {
	                // First get all the old values out of the table
	                String messageText = cursor.getString(cursor.getColumnIndex("Message"));
	                int intIsReceiptWasRequested = cursor.getInt(cursor.getColumnIndex("IsReceiptWasRequested"));
	                String encryptedMessage = cursor.getString(cursor.getColumnIndex("EncryptedMesssage"));
	                int deliveryState = cursor.getInt(cursor.getColumnIndex("DeliveryState"));
	                long messageBurnAt = cursor.getLong(cursor.getColumnIndex("MessageBurnAt"));
	                long millisBeforeBurn = cursor.getLong(cursor.getColumnIndex("MillisBeforeBurn"));
	                long time = cursor.getLong(cursor.getColumnIndex("timestamp"));
	                int intIsFromUser = cursor.getInt(cursor.getColumnIndex("IsFromUser"));
	                String contactJid = cursor.getString(cursor.getColumnIndex("ContactJID"));
	                int model = cursor.getInt(cursor.getColumnIndex("model"));
	                String messagePacketID = cursor.getString(cursor.getColumnIndex("MessagePacketID"));
	
	                // Then copy the values to the new table
	                ContentValues values = new ContentValues();
	                // getBytes uses the platform default charset, and readEntries decodes with new
	                // String, which uses the same default.
	                values.put("Message", encryptor.encryptOrFallback(messageText.getBytes()));
	                values.put("IsReceiptWasRequested", intIsReceiptWasRequested);
	                values.put("EncryptedMesssage", encryptedMessage);
	                values.put("DeliveryState", deliveryState);
	                values.put("MessageBurnAt", messageBurnAt);
	                values.put("MillisBeforeBurn", millisBeforeBurn);
	                values.put("timestamp", time);
	                values.put("IsFromUser", intIsFromUser);
	                values.put("model", model);
	                values.put("MessagePacketID", messagePacketID);
	                values.put("ContactJID", contactJid);
	                // The old table had no Type or Resource, so each copied row is marked CHAT
	                // with an empty resource, and fromJID and toJID stay null.
	                values.put("Type", Message.MessageType.CHAT.toString());
	                values.put("Resource", "");
	                try {
	                    // If the old table held two rows with the same contact and packet ID, the
	                    // later row overwrites the earlier one instead of aborting the migration.
	                    database.insertOrThrow("Entries", null, values);
	                }
	                catch (SQLiteConstraintException ex) 
	                {
	                    // The key columns are removed from the values because they form the
	                    // update's match condition and stay unchanged.
	                    values.remove("ContactJID");
	                    values.remove("MessagePacketID");
	                    database.update("Entries", values, "ContactJID = ? AND MessagePacketID = ? ",
	                            new String[]{
	                                contactJid, messagePacketID
	                            });
	                }
	            } while (cursor.moveToNext());
	        }
	        cursor.close();
	
	        // Drop the old table
	        database.execSQL("DROP TABLE EntriesOldTable;");
	
	        // Marking success before endTransaction is what commits the work; without it,
	        // endTransaction rolls everything back.
	        database.setTransactionSuccessful();
	        database.endTransaction();
            Log2.log("ChatEntryStore", "Successfully upgrade database to v2");
    	
	}

	@Override
    public synchronized void saveMessages(Iterator<ChatItemModel> entries, String jid)
    {
    		// The method is synchronized, so two batches never interleave within this instance's
    		// transaction.
    		SQLiteDatabase db = getWritableDatabase();
    		db.beginTransaction();
    		
    		// Every per-type storage is opened for writing before any item is saved to it. Each
    		// one is committed only after the Entries transaction, in the loop at the end.
    		for (int i = 0; i < models.size(); i++)
    			models.valueAt(i).beginWrite();
    		
    		while(entries.hasNext())
    		{
    			ChatItemModel entryWrapper = entries.next();
    			Message message = entryWrapper.getEntry();
    			
                String messageText = message.getBodyText();
                
                // IsFromUser stores isNotified, and readEntries passes that value back through
                // setOffline.
                int isMine = message.isNotified() ? 1 : 0; 
                long time = message.getTimestamp(); 
                // The packet ID is part of the unique key. An empty one is replaced by a generated
                // time-sequence ID, and that same ID is also passed to the per-type storage.
                String messagePacketID = message.getId(); 
                // generate a packet ID when the message has none
                if (StringUtils.isEmpty(messagePacketID)) 
                	messagePacketID = generatePacketId(time);

                // DeliveryState stores the message flags. getMessages filters out the value 16,
                // and getPendingMessages selects the value 0.
                short deliveryState = message.getFlags(); 
                boolean isEncrypted = message.isEncrypted(); 
                String encrypted = message.getHtmlBody(); 
                long millisBeforeBurnAt = message.getDelay(); 
                // Worked case: if currentTime returns 1000 and the expiry is 900, the body and
                // HTML body are written as empty strings. The row itself is still stored.
                long burnAt = message.getExpiry(); 
                
                // past its burn time, the content is not stored
                if (Message.currentTime() > burnAt) 
                {
                    messageText = "";
                    encrypted = "";
                } 
                
                String resource = message.getSignature(); 
                
                ContentValues values = new ContentValues();
                // The body is stored as an encrypted BLOB, and readEntries passes that same BLOB
                // to decryptOrFallback.
                values.put("Message", encryptor.encryptOrFallback(messageText.getBytes()));
                // IsReceiptWasRequested stores the encrypted flag, which readEntries reads back
                // into setEncrypted.
                values.put("IsReceiptWasRequested", isEncrypted);
                values.put("EncryptedMesssage", encrypted);
                values.put("DeliveryState", deliveryState);
                values.put("MessageBurnAt", burnAt);
                values.put("MillisBeforeBurn", millisBeforeBurnAt);
                values.put("timestamp", time);
                values.put("IsFromUser", isMine);
                values.put("MessagePacketID", messagePacketID);
                values.put("ContactJID", jid);
                values.put("Resource", resource);
                values.put("Type", message.getType().toString());
                // fromJID holds the message's to-address and toJID its from-address. readEntries
                // maps them back the same way, fromJID to setTo and toJID to setFrom. Both
                // addresses must be non-null here, since toString is called on them.
                values.put("fromJID", message.getTo().toString());
                values.put("toJID", message.getFrom().toString());
                values.put("model", entryWrapper.getType());
    			// Items of types 2 to 9 are also saved to their storage under the same contact and
    			// packet ID. Type 1 needs only this row. Any other type throws before its row is
    			// written.
    			ChatStorageBase  cache = models.get(entryWrapper.getType());
    			if (cache != null)
    			{
    				cache.save(entryWrapper, jid, messagePacketID);
    			}
    			else if (entryWrapper.getType() == 1)
    			{
    				// its fine
    			}
    			else
    			{
    				throw new IllegalStateException("ChatEntryStore storage not found for type " +entryWrapper.getType());
    			}
    			
                try 
                {
                    // Saving an item whose contact and packet ID are already stored breaks the
                    // unique index. The existing row is then updated in place, so it keeps its _id
                    // and its place in _id ordering.
                    db.insertOrThrow("Entries", null, values);
                } 
                catch (SQLiteConstraintException ex)
                {
                    values.remove("MessagePacketID");
                    values.remove("ContactJID");
                    db.update("Entries", values, "ContactJID = ? AND MessagePacketID = ? ",
                            new String[] 
                            {
                                jid, messagePacketID
                            });
                }
    		}
   	
    		db.setTransactionSuccessful();
    		db.endTransaction();
    		// Closes the helper's database after the commit. The next call reopens it through
    		// getWritableDatabase or getReadableDatabase.
    		this.close();
    		
    		for (int i = 0; i < models.size(); i++)
    			models.valueAt(i).commitAndClose();
    }

    @Override
    public synchronized List<ChatItemModel> getRecentMessages(ChatHistory history, int start) 
    {
	    SQLiteDatabase db = getReadableDatabase();
	    String[] args = new String[] { history.getKey() };
	    // Pages newest first, with Message.defaultPriority rows per page after skipping the start
	    // newest rows. readEntries reverses the page, so rows with timestamps 30, 20 and 10 come
	    // back as 10, 20, 30.
	    String sql = "SELECT * FROM Entries WHERE ContactJID = ?  ORDER BY timestamp DESC,_id DESC LIMIT " + Message.defaultPriority + " OFFSET " + start;
	    Cursor cursor = db.rawQuery(sql, args);
	    List<ChatItemModel> msgs = readEntries(history.getKey(), cursor);
	    history.clearPending();
	    return msgs;
	}
	
    @Override
    public synchronized List<ChatItemModel> getMessages(ChatHistory history)
    {
        SQLiteDatabase db = getReadableDatabase();
        // Selects rows with IsFromUser 0 whose DeliveryState is not 16, oldest first. readEntries
        // reverses them, so the list starts with the newest.
        Cursor cursor = db.query("Entries", null, "ContactJID = ? AND DeliveryState != ? AND IsFromUser = ?", new String[]
        {
                history.getKey(), String.valueOf(16), "0"
        }, null, null, "timestamp,_id");
        return readEntries(history.getKey(), cursor);
    }

    /**
     * Returns a list of all pending messages.
     * @param history The conversation in which to fetch.
     * @return The list of pending messages;
     */
    @Override
    public List<ChatItemModel> getPendingMessages(ChatHistory history)
    {
        SQLiteDatabase db = getReadableDatabase();
        // Selects rows with IsFromUser 1 whose DeliveryState is 0. As in getMessages, the
        // ascending order comes back reversed, newest first.
        Cursor cursor = db.query("Entries", null, "ContactJID = ? AND DeliveryState = ? AND IsFromUser = ?", new String[]
        {
                history.getKey(), String.valueOf(0), "1"
        }, null, null, "timestamp,_id");
        return readEntries(history.getKey(), cursor);
    }

    @Override
    public ChatItemModel getMessage(ChatHistory history, String messagePacketID)
    {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("Entries", null, "ContactJID = ? AND MessagePacketID = ? ", new String[]
        {
                history.getKey(), messagePacketID
        }, null, null, "timestamp,_id");
        List<ChatItemModel> messages = readEntries(history.getKey(), cursor);
        // The unique index allows at most one match. Null is returned when no row matches, or when
        // readEntries stopped on an error before building it.
        if (messages.size() == 1)
            return messages.get(0);
        else
            return null;
    }

    @Override
    public long getLastSyncTime(String contactJid)
    {
        long lastSync = 0;

        SQLiteDatabase db = getReadableDatabase();
        // Only the contact's newest timestamp is fetched. With no rows, the result stays 0.
        Cursor cursor = db.query("Entries", new String[] { "timestamp" },
                "ContactJID = ?", new String[] { contactJid }, null, null, "timestamp DESC", "1");

        if (cursor.moveToFirst())
        {
            lastSync = cursor.getLong(cursor.getColumnIndex("timestamp"));
            cursor.close();
        }
        return lastSync;
    }

    /**
     * Returns the _id of the latest entry plus one: the _id that the conversation's next entry gets (the entries of
     * every conversation share the table's _ids)
     *
     * @return 0 when there are no entries
     */
    @Override
    public int countMessages(ChatHistory history)
    {
        int size=0;
        SQLiteDatabase db = getReadableDatabase();
        // Example: if the largest _id across all contacts is 41, the result is 42.
        Cursor cursor = db.query("Entries", new String[] { "_id" }, null, null, null, null, "_id DESC", "1");
        if (cursor.moveToFirst())
        {
            size = cursor.getInt(cursor.getColumnIndex("_id"));
            return size + 1;
        }
        return 0;
    }

    /**
     * Builds the chat items from the rows of the cursor and closes it
     */
    private List<ChatItemModel> readEntries(String contactJid, Cursor cursor)
    {
        LinkedList<ChatItemModel> messages = new LinkedList();
        try
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    boolean hasRequeted = cursor.getInt(cursor.getColumnIndex("IsReceiptWasRequested")) != 0;
                    boolean isMe = (cursor.getInt(cursor.getColumnIndex("IsFromUser")) != 0);
                    String packetId = cursor.getString(cursor.getColumnIndex("MessagePacketID"));
                    int model = cursor.getInt(cursor.getColumnIndex("model"));
                    String sig = cursor.getString(cursor.getColumnIndex("Resource"));
                    // The BLOB is decrypted and then decoded with the default charset, reversing
                    // how saveMessages encoded it.
                    String messageText = new String(encryptor.decryptOrFallback(cursor.getBlob(cursor.getColumnIndex("Message"))));
                    String from = cursor.getString(cursor.getColumnIndex("fromJID"));
                    // An empty stored address gives a null Jid instead of a parsed one.
                    Jid  f = StringUtils.isEmpty(from) ? null : new Jid(from);
                    String to = cursor.getString(cursor.getColumnIndex("toJID"));
                    Jid t = StringUtils.isEmpty(to) ? null : new Jid(to);
                    // The status field receives the row's _id, and the address columns are
                    // restored crosswise to match how saveMessages wrote them.
                    Message message = new Message.MessageBuilder().setBody(messageText)
                            .setEncrypted(hasRequeted)
                            .setHtmlBody(cursor.getString(cursor.getColumnIndex("EncryptedMesssage")))
                            .setFlags(cursor.getShort(cursor.getColumnIndex("DeliveryState")))
                            .setExpiry(cursor.getLong(cursor.getColumnIndex("MessageBurnAt")))
                            .setDelay(cursor.getLong(cursor.getColumnIndex("MillisBeforeBurn")))
                            .setTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")))
                            .setType(Message.MessageType.fromString(cursor.getString(cursor.getColumnIndex("Type"))))
                            .setOffline(isMe)
                            .setId(packetId)
                            .setTo(f)
                            .setFrom(t)
                            .setSignature(sig)
                            .setStatus(cursor.getInt(cursor.getColumnIndex("_id")))
                            .build();
                    MessageState msg = new MessageState(message);
                    // Types 1 and -1 are wrapped in a TextMessageRoute without a storage. Any
                    // other type must have a storage, which rebuilds the item from the message,
                    // contact and packet ID.
                    if (model == 1 || model == -1)
                    {
                    	// addFirst reverses the cursor order, so each read method returns its rows
                    	// in the opposite order to its SQL ORDER BY.
                    	messages.addFirst(new TextMessageRoute(msg));
                    }
                    else
                    {
                    	ChatStorageBase storage = models.get(model);
                    	if (storage != null)
                    		messages.addFirst(storage.loadMessage(message, contactJid, packetId));
                    	else
                    		throw new IllegalStateException("ChatEntryStore model not found for type " + model);
                    }
                }
                while (cursor.moveToNext());
            }
        } catch (Exception ex)
        {
        
            // Any failure, including an unknown model type, ends the loop. The error is only
            // logged, and the items built before it are still returned.
            Log2.log("ChatEntryStore", "Catch exception when loading " + ex.getMessage());
        } 
        finally
        {
            cursor.close();
        }

        return messages;
    }

    private static synchronized String generatePacketId(long time)
    {
        // The first call seeds the sequence with a random 16-bit value, so separate runs start
        // numbering from different points.
        if (nextSequence == -1)
        {
            Random r = new Random();
            nextSequence = r.nextInt() & 0xffff;
        }
        // Increments and wraps within 16 bits. A sequence of 65535 becomes 0, so time 1500 then
        // yields "1500-0".
        nextSequence = ++nextSequence & 0xffff;
        return String.valueOf(time) + '-' + nextSequence;
    }

    @Override
    public void removeMessage(String contactJid) 
    {
    	// Per-type storages are cleared before the Entries rows, and neither delete runs inside a
    	// transaction.
    	for (int i = 0; i < models.size(); i++)
    		models.valueAt(i).deleteByContact(contactJid);
    	
    	SQLiteDatabase db = getWritableDatabase();
    	db.delete("Entries", "ContactJID = ?", new String[] {contactJid});
    }

}
