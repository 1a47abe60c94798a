/*
 * Stores one group-chat notification per contact and packet id in a SQLite table and rebuilds it
 * when asked. save flattens a GroupChatNotificationModel into three content columns and inserts a
 * row. If the unique (contact, packet) index rejects that insert, it updates the existing row in
 * place instead. loadNotification goes the other way: it looks up the pair, creates a fresh view
 * from the caller's Message, fills in the stored fields and returns the model behind that view.
 * Both methods are synchronized on the store instance.
 */
package chat.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import unnamed.ChatItemModel;
import unnamed.GroupChatNotificationModel;
import unnamed.Log2;
import unnamed.Message;
import unnamed.MutableGroupChatNotification;
import unnamed.RecordSaver;

public class ChatNotificationStore extends ChatStorageBase implements RecordSaver {
    @Override
    protected String createTableSql() {
        // Column use follows save: the subject column holds the group name, the INTEGER predicate
        // column holds the unread count, and the object column holds the text.
        return "CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY,"+
                PACKET_ID + " TEXT,"+
                CONTACT_JID + " TEXT,"+
                SUBJECT_OF_SENTENCE + " TEXT,"+
                PREDICATE_OF_SENTENCE + " INTEGER,"+
                OBJECT_OF_SENTENCE + " TEXT"+");";
    }

    @Override
    protected String createIndexSql() {
        // Because the (contact, packet id) pair must be unique, a second save for the same pair
        // fails with SQLiteConstraintException and falls into the update branch.
        return "CREATE UNIQUE INDEX " + UNIQUE_INDEX + " ON " + TABLE_NAME+
                " ("+ CONTACT_JID +"," +
                PACKET_ID+");";
    }

    @Override
    protected String tableName() {
        return TABLE_NAME;
    }

    /**
     * The helper is opened at version 1, so there are no upgrade steps yet.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public static final String TABLE_NAME = "chatNotification";

    public static final String PACKET_ID = "packetID";

    private static final String CONTACT_JID = "contactJID";

    private static final String SUBJECT_OF_SENTENCE = "subjectOfSentence";
    private static final String PREDICATE_OF_SENTENCE = "predicateOfSentence";
    private static final String OBJECT_OF_SENTENCE = "objectOfSentence";
    // Name of the unique index on the combined contact/packet fields
    private static final String UNIQUE_INDEX = "UIX_CHAT_PICTURE_CONTACT_PACKET";

    public ChatNotificationStore(Context context) {
        super(context, "chatNotification.db", null, 1);
    }

    @Override
    public synchronized void save(ChatItemModel model, String contact, String packetId) {
        // Any ChatItemModel other than a GroupChatNotificationModel fails here with
        // ClassCastException before the database is touched.
        GroupChatNotificationModel groupChatNotificationModel = (GroupChatNotificationModel) model;
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(CONTACT_JID, contact);
        values.put(PACKET_ID, packetId);
        values.put(SUBJECT_OF_SENTENCE, groupChatNotificationModel.getGroupName());
        values.put(PREDICATE_OF_SENTENCE, groupChatNotificationModel.getUnreadCount());
        values.put(OBJECT_OF_SENTENCE, groupChatNotificationModel.getText());

        try {
            db.insertOrThrow(TABLE_NAME, null, values);
        } catch (SQLiteConstraintException e) {
            // The key columns are taken out so that the update rewrites only the three content
            // columns of the row matched by the WHERE clause.
            values.remove(CONTACT_JID);
            values.remove(PACKET_ID);
            // Update the existing record with the new notification
            db.update(TABLE_NAME, values, CONTACT_JID + " = ? AND " + PACKET_ID + " = ? ",
                    new String[]{contact,  packetId});
        } catch (Exception e) {
            // Any other insert failure is logged and swallowed, so the caller gets no sign that
            // nothing was stored.
            Log2.error("failed to insert sql"+e);
        }
    }

    public synchronized GroupChatNotificationModel loadNotification(Message message, String contactJid, String packetId) {
        SQLiteDatabase db = getReadableDatabase();

        String selection = CONTACT_JID + " = ? AND " + PACKET_ID + " = ?";
        String[] selectionArgs = {contactJid, packetId};

        // Return a cursor containing the notification stored for the given contact and packet
        Cursor c = db.query(
                // Specify table to query
                TABLE_NAME, null,

                // Specify matching query conditions
                selection, selectionArgs,

                // Unused parameters
                null, null, null);

        try {
            // Was a matching notification found?
            if (c.moveToFirst()) {
                // Build a notification based on the cursor values
                MutableGroupChatNotification
                        chatNotification = (MutableGroupChatNotification)
                        new GroupChatNotificationModel(message).createView();
                chatNotification.setGroupName(c.getString(c.getColumnIndex(SUBJECT_OF_SENTENCE)));
                chatNotification.setUnreadCount(c.getInt(c.getColumnIndex(PREDICATE_OF_SENTENCE)));
                chatNotification.setText(c.getString(c.getColumnIndex(OBJECT_OF_SENTENCE)));

                return (GroupChatNotificationModel)chatNotification.getMessage();
            }
        } finally {
            // This runs on both the found and not-found paths, including after the return above.
            c.close();
        }
        // Nothing stored for this contact and packet
        return null;
    }

    @Override
    public ChatItemModel loadMessage(Message message, String contactJid, String packetId) {
        // Delegates to loadNotification, so a missing row gives null here as well.
        return loadNotification(message,contactJid,packetId);

    }

}
