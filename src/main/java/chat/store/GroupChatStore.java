/*
 * Stores group chats in an SQLite table keyed by bare JID. The subject, encryption key and
 * password are run through a DataEncryptor built from the app config's secret key. save maps a
 * GroupChat onto columns, inserting it or, on a unique-index conflict, updating the row with the
 * same bare JID. getAll and findByKey both hand a cursor to readGroupChats, which reverses that
 * mapping. deleteByKey clears participants through a ParticipantStore resolved in the constructor,
 * then removes the row. onUpgrade chains per-version migrations up to version 7, several of which
 * rename, recreate and copy the table.
 */
package chat.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import sasl.Jid;
import app.groupchat.Affiliation;
import app.groupchat.EditableGroupChat;
import app.groupchat.GroupChat;
import app.groupchat.Role;
import otr.DataEncryptor;
import unnamed.AppConfig;
import unnamed.ChatRepository;
import unnamed.Log2;
import unnamed.ParticipantStore;
import unnamed.ServiceContainer;
import util.StringUtils;

public class GroupChatStore extends SQLiteOpenHelper implements ChatRepository {

    /**
     * This cipher is used for every encrypted column on save and on read, and also by the upgrade
     * from version 2, which re-encodes stored subjects.
     */
    private DataEncryptor cipher;

    public GroupChatStore(Context context) {
        super(context, "GroupChat.db", null, 7);
        try {
            // If resolving throws IllegalAccessException or InstantiationException, the stack
            // trace is printed and construction carries on.
            chatHistoryStore = (ParticipantStore) ServiceContainer.resolve(ParticipantStore.class);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        // The cipher is set before any database access, because SQLiteOpenHelper opens the
        // database, and runs onCreate or onUpgrade, only on the first getReadableDatabase or
        // getWritableDatabase call.
        cipher = new DataEncryptor(AppConfig.getInstance().getSecretKey());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // This is the current version-7 schema. It must match the table migrateToVersion7 builds,
        // since a fresh install goes through onCreate and never through onUpgrade.
        db.execSQL("CREATE TABLE " + TABLE_GROUP_CHAT + " (" +
                _ID + " INTEGER PRIMARY KEY," +
                GROUP_JID + " TEXT," +
                GROUP_NICKNAME + " TEXT," +
                SUBJECT + " BLOB," +
                STATE + " INTEGER," +
                ENCRYPTION_KEY + " BLOB," +
                PASSWORD + " BLOB," +
                AFFILIATION + " TEXT," +
                ROLE + " TEXT," +
                LOCAL_STATE + " INTEGER," +
                MAX_PARTICIPANT + " INTEGER" +
                ");");
        // The unique index on GroupchatJid is how save detects an existing chat: the insert fails
        // with a constraint error.
        db.execSQL("CREATE UNIQUE INDEX UIX_GROUPCHAT_CONTACT ON TableGroupChat (GroupchatJid);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // each step falls through to the next one
        switch (oldVersion) {
            case 1: {
                addOwnerAndMaxParticipantColumns(db);
            }
            case 2: {
                encodeSubjectColumn(db);
            }
            case 3: {
                migrateOwnerFlagColumn(db);
            }
            case 4: {
                convertOwnerFlagToAffiliation(db);
            }
            case 5: {
                addNicknameColumn(db);
            }
            case 6:
                // Case 6 is the last step and returns, so a completed chain never reaches the
                // default branch.
                migrateToVersion7(db);
                return;
            default: {
                throw new IllegalStateException("error upgrade database from version +" + oldVersion);
            }

        }

    }

    private void migrateToVersion7(SQLiteDatabase db) {
        //rebuild table
        Log2.log("xmpp", "upgrade to version 7");
        db.beginTransaction();
        // SQLite index names are global, and an index follows its table through RENAME. The index
        // must therefore be dropped before the same name can be created on the new table.
        db.execSQL("DROP INDEX IF EXISTS UIX_GROUPCHAT_CONTACT;");
        db.execSQL("ALTER TABLE " + TABLE_GROUP_CHAT + " RENAME TO EntriesOldTable2;");
        //reimport the database
        db.execSQL("CREATE TABLE " + TABLE_GROUP_CHAT + " (" + _ID + " INTEGER PRIMARY KEY," + GROUP_JID + " TEXT," +
                GROUP_NICKNAME + " TEXT," +
                SUBJECT + " BLOB," + STATE + " INTEGER," + ENCRYPTION_KEY + " BLOB," + PASSWORD + " BLOB," + AFFILIATION + " TEXT," + ROLE + " TEXT,"
                + LOCAL_STATE + " INTEGER," +
                MAX_PARTICIPANT + " INTEGER"
                + ");");
        db.execSQL("CREATE UNIQUE INDEX UIX_GROUPCHAT_CONTACT ON TableGroupChat (GroupchatJid);");
        final Cursor cursor = db.query("EntriesOldTable2", null, null, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    ContentValues contentValues = new ContentValues();
                    // The JID is kept in a local so the update fallback can still match the row
                    // after GROUP_JID is removed from the values.
                    final String jid = cursor.getString(cursor.getColumnIndex(GROUP_JID));
                    contentValues.put(GROUP_JID, jid);
                    contentValues.put(SUBJECT, cursor.getBlob(cursor.getColumnIndex(SUBJECT)));
                    contentValues.put(AFFILIATION, cursor.getString(cursor.getColumnIndex(AFFILIATION)));
                    contentValues.put(ROLE, cursor.getString(cursor.getColumnIndex(ROLE)));

                    final String nickname = cursor.getString(cursor.getColumnIndex(GROUP_NICKNAME));
                    // Empty nicknames are not copied, so the new column stays NULL for those rows.
                    if (!StringUtils.isEmpty(nickname)) {
                    	Log2.log("xmpp", "update to version 7 with resource :" + nickname);
                        contentValues.put(GROUP_NICKNAME, nickname);
                    }

                    contentValues.put(MAX_PARTICIPANT, cursor.getInt(cursor.getColumnIndex(MAX_PARTICIPANT)));
                    contentValues.put(PASSWORD, cursor.getBlob(cursor.getColumnIndex(PASSWORD)));
                    contentValues.put(ENCRYPTION_KEY, cursor.getBlob(cursor.getColumnIndex(ENCRYPTION_KEY)));
                    contentValues.put(STATE, cursor.getInt(cursor.getColumnIndex(STATE)));
                    contentValues.put(LOCAL_STATE, cursor.getInt(cursor.getColumnIndex(STATE)));

                    // Two old rows with the same JID cannot both be inserted under the unique
                    // index. The later row updates the earlier one instead.
                    try {
                        db.insertOrThrow(TABLE_GROUP_CHAT, null, contentValues);
                    } catch (SQLiteConstraintException e) {
                    	contentValues.remove(GROUP_JID);
                        db.update(TABLE_GROUP_CHAT, contentValues, GROUP_JID + " = ?", new String[]{jid});
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        // The old copy is dropped only after every row has been copied. setTransactionSuccessful
        // must come before endTransaction, or endTransaction rolls back the rename, the copy and
        // this drop.
        db.execSQL("DROP TABLE EntriesOldTable2;");
        db.setTransactionSuccessful();
        db.endTransaction();
        Log2.log("xmpp", "finish upgrade to version 7");
    }

    private void  addNicknameColumn(SQLiteDatabase db){
        // Upgrade from version 5: existing rows get NULL in the new nickname column.
        db.execSQL("ALTER TABLE " + TABLE_GROUP_CHAT + " ADD COLUMN " + GROUP_NICKNAME + " TEXT");
    }
    private void convertOwnerFlagToAffiliation(SQLiteDatabase db) {
        //rebuild table
        db.beginTransaction();
        db.execSQL("DROP INDEX IF EXISTS UIX_GROUPCHAT_CONTACT;");
        db.execSQL("ALTER TABLE " + TABLE_GROUP_CHAT + " RENAME TO EntriesOldTable;");
        //reimport the database
        db.execSQL("CREATE TABLE " + TABLE_GROUP_CHAT + " (" + _ID + " INTEGER PRIMARY KEY," + GROUP_JID + " TEXT," + SUBJECT + " BLOB," + STATE + " INTEGER," + ENCRYPTION_KEY + " BLOB," + PASSWORD + " BLOB," + AFFILIATION + " TEXT," + ROLE + " TEXT," + MAX_PARTICIPANT + " INTEGER" + ");");
        db.execSQL("CREATE UNIQUE INDEX UIX_GROUPCHAT_CONTACT ON TableGroupChat (GroupchatJid);");
        final Cursor cursor = db.query("EntriesOldTable", null, null, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    ContentValues contentValues = new ContentValues();
                    final String jid = cursor.getString(cursor.getColumnIndex(GROUP_JID));
                    contentValues.put(GROUP_JID, jid);
                    contentValues.put(SUBJECT, cursor.getBlob(cursor.getColumnIndex(SUBJECT)));
                    // A nonzero isOwner becomes the OWNER affiliation. Other rows, and role on
                    // every row, are left NULL.
                    if (cursor.getInt(cursor.getColumnIndex("isOwner")) != 0) {
                        contentValues.put(AFFILIATION, Affiliation.OWNER.toString());
                    }

                    contentValues.put(MAX_PARTICIPANT, cursor.getInt(cursor.getColumnIndex(MAX_PARTICIPANT)));
                    contentValues.put(PASSWORD, cursor.getBlob(cursor.getColumnIndex(PASSWORD)));
                    contentValues.put(ENCRYPTION_KEY, cursor.getBlob(cursor.getColumnIndex(ENCRYPTION_KEY)));
                    contentValues.put(STATE, cursor.getInt(cursor.getColumnIndex(STATE)));

                    try {
                        db.insertOrThrow(TABLE_GROUP_CHAT, null, contentValues);
                    } catch (SQLiteConstraintException e) {
                        contentValues.remove(GROUP_JID);
                        db.update(TABLE_GROUP_CHAT, contentValues, GROUP_JID + " = ?", new String[]{jid});
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        // The temporary table must be gone before the chain continues, because later steps create
        // tables of their own.
        db.execSQL("DROP TABLE EntriesOldTable;");
        db.setTransactionSuccessful();
        db.endTransaction();

    }

    private void migrateOwnerFlagColumn(SQLiteDatabase db) {
        //rebuild table
        db.beginTransaction();
        db.execSQL("DROP INDEX IF EXISTS UIX_GROUPCHAT_CONTACT;");
        db.execSQL("ALTER TABLE " + TABLE_GROUP_CHAT + " RENAME TO EntriesOldTable;");
        //reimport the database
        db.execSQL("CREATE TABLE " + TABLE_GROUP_CHAT + " (" + _ID + " INTEGER PRIMARY KEY,"
                + GROUP_JID + " TEXT,"
                + SUBJECT + " BLOB,"
                + STATE + " INTEGER,"
                + "isOwner" + " BOOLEAN,"
                + ENCRYPTION_KEY + " BLOB,"
                + PASSWORD + " BLOB,"
                + MAX_PARTICIPANT + " INTEGER"
                + ");");
        db.execSQL("CREATE UNIQUE INDEX UIX_GROUPCHAT_CONTACT ON TableGroupChat (GroupchatJid);");
        final Cursor cursor = db.query("EntriesOldTable", null, null, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    ContentValues contentValues = new ContentValues();
                    final String jid = cursor.getString(cursor.getColumnIndex(GROUP_JID));
                    contentValues.put(GROUP_JID, jid);
                    contentValues.put(SUBJECT, cursor.getBlob(cursor.getColumnIndex(SUBJECT)));
                    // The comparison turns any stored integer into a Boolean, which ContentValues
                    // writes as 1 or 0.
                    contentValues.put("isOwner", cursor.getInt(cursor.getColumnIndex("isOwner")) != 0);
                    contentValues.put(MAX_PARTICIPANT, cursor.getInt(cursor.getColumnIndex(MAX_PARTICIPANT)));
                    contentValues.put(PASSWORD, cursor.getBlob(cursor.getColumnIndex(PASSWORD)));
                    contentValues.put(ENCRYPTION_KEY, cursor.getBlob(cursor.getColumnIndex(ENCRYPTION_KEY)));
                    contentValues.put(STATE, cursor.getInt(cursor.getColumnIndex(STATE)));
                    try {
                        db.insertOrThrow(TABLE_GROUP_CHAT, null, contentValues);
                    } catch (SQLiteConstraintException e) {
                        contentValues.remove(GROUP_JID);
                        db.update(TABLE_GROUP_CHAT, contentValues, GROUP_JID + " = ?", new String[]{jid});
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        // This step and the version-4 step both rename into EntriesOldTable within one upgrade
        // chain, so the name must be freed here before the next step reuses it.
        db.execSQL("DROP TABLE EntriesOldTable;");
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Upgrade from version 1: existing rows get NULL in both new columns.
     */
    private void addOwnerAndMaxParticipantColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + TABLE_GROUP_CHAT + " ADD COLUMN " + "isOwner" + " BOOLEAN");
        db.execSQL("ALTER TABLE " + TABLE_GROUP_CHAT + " ADD COLUMN " + MAX_PARTICIPANT + " INTEGER");
    }

    private void encodeSubjectColumn(SQLiteDatabase db) {
        //rebuild table
        db.beginTransaction();
        db.execSQL("DROP INDEX IF EXISTS UIX_GROUPCHAT_CONTACT;");
        db.execSQL("ALTER TABLE " + TABLE_GROUP_CHAT + " RENAME TO EntriesOldTable;");
        //reimport the database
        db.execSQL("CREATE TABLE " + TABLE_GROUP_CHAT + " (" + _ID + " INTEGER PRIMARY KEY,"
                + GROUP_JID + " TEXT,"
                + SUBJECT + " BLOB,"
                + STATE + " INTEGER,"
                + "isOwner" + " BOOLEAN,"
                + ENCRYPTION_KEY + " BLOB,"
                + PASSWORD + " BLOB,"
                + MAX_PARTICIPANT + " INTEGER"
                + ");");
        db.execSQL("CREATE UNIQUE INDEX UIX_GROUPCHAT_CONTACT ON" + " TableGroupChat "
                + "(GroupchatJid" + ");");
        final Cursor cursor = db.query("EntriesOldTable", null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                ContentValues contentValues = new ContentValues();
                final String jid = cursor.getString(cursor.getColumnIndex(GROUP_JID));
                contentValues.put(GROUP_JID, jid);
                // Subject is read as text, converted to bytes with the platform default charset
                // and stored as a BLOB, which is the form readGroupChats decrypts and decodes with
                // that same charset.
                contentValues.put(SUBJECT, cipher.encryptOrFallback(cursor.getString(cursor.getColumnIndex(SUBJECT)).getBytes()));
                contentValues.put("isOwner", cursor.getInt(cursor.getColumnIndex("isOwner")) != 0);
                contentValues.put(MAX_PARTICIPANT, cursor.getInt(cursor.getColumnIndex(MAX_PARTICIPANT)));
                contentValues.put(PASSWORD, cursor.getBlob(cursor.getColumnIndex(PASSWORD)));
                contentValues.put(ENCRYPTION_KEY, cursor.getBlob(cursor.getColumnIndex(ENCRYPTION_KEY)));
                contentValues.put(STATE, cursor.getInt(cursor.getColumnIndex(STATE)));
                try {
                    db.insertOrThrow(TABLE_GROUP_CHAT, null, contentValues);
                } catch (SQLiteConstraintException e) {
                    contentValues.remove(GROUP_JID);
                    db.update(TABLE_GROUP_CHAT, contentValues, GROUP_JID + " = ?", new String[]{jid});
                }
            } while (cursor.moveToNext());
        }
        // The cursor must be closed before DROP TABLE removes the table it reads from.
        cursor.close();
        db.execSQL("DROP TABLE EntriesOldTable;");
        db.setTransactionSuccessful();
        db.endTransaction();
        Log2.log("ChatEntryStore", "Successfully upgrade database to v3");
    }

    @Override
    public synchronized void save(GroupChat groupChat) {
        SQLiteDatabase db = getWritableDatabase();
        // The bare JID is the row key; the resource part is stored separately as the nickname and
        // reattached on read.
        final String groupChatJID = groupChat.getJid().toBareJid();
        final String resource = groupChat.getJid().getResource();
        final String name = groupChat.getChatName();
        // The getter-to-column mapping is getType to State, getFlags to maxParticipant and getSize
        // to localState. readGroupChats undoes it with setVersion, setFlags and setSize, so both
        // sides must change together.
        final int state = groupChat.getType();
        final int maxParticipant = groupChat.getFlags();
        final int localState = groupChat.getSize();

        ContentValues values = new ContentValues();
        values.put(GROUP_JID, groupChatJID);
        // Nickname, key, password, affiliation and role are put only when present. On the update
        // path the row keeps its existing values in those columns, so saving a chat without a
        // password does not clear a stored one.
        if (!StringUtils.isEmpty(resource)) {
            values.put(GROUP_NICKNAME, resource);
        }
        // getBytes uses the platform default charset, matching the new String call that decodes
        // the subject in readGroupChats.
        values.put(SUBJECT, cipher.encryptOrFallback(name.getBytes()));
        values.put(STATE, state);
        values.put(MAX_PARTICIPANT, maxParticipant);
        values.put(LOCAL_STATE, localState);
        final SecretKeySpec encryptionKey = groupChat.getEncryptionKey();
        if (encryptionKey != null) {
            values.put(ENCRYPTION_KEY, cipher.encryptOrFallback(encryptionKey.getEncoded()));
        }
        final String password = groupChat.getPassword();
        if (!StringUtils.isEmpty(password)) {
            values.put(PASSWORD, cipher.encryptOrFallback(password.getBytes()));
        }
        if (groupChat.getAffiliation() != null) {
            values.put(AFFILIATION, groupChat.getAffiliation().toString());
        }
        if (groupChat.getRole() != null) {
            values.put(ROLE, groupChat.getRole().toString());
        }

        try {
            db.insertOrThrow(GroupChatStore.TABLE_GROUP_CHAT, null, values);
        } catch (SQLiteConstraintException e) {
            // The bare JID is removed so that the update rewrites only the other columns of the
            // row it matches.
            values.remove(GROUP_JID);
            db.update(GroupChatStore.TABLE_GROUP_CHAT, values, GROUP_JID + " = ?", new String[]{groupChatJID});
        } catch (Exception e) {
            // Any other insert failure is logged and dropped without telling the caller.
            Log2.error("error inserting GroupChatParticipant");
        }
    }

    @Override
    public synchronized List<GroupChat> getAll() {
        // Reads the whole table, one GroupChat per row; readGroupChats closes the cursor.
        Cursor cursor = getReadableDatabase().query(
                GroupChatStore.TABLE_GROUP_CHAT, null, null, null, null, null, null);
        return readGroupChats(cursor);
    }

    @Override
    public synchronized GroupChat findByKey(Jid key) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_GROUP_CHAT, null,
                GROUP_JID + " = ?", new String[]{key.toBareJid()}, null, null, null);

        // The unique index allows at most one matching row. An empty list, including one left by a
        // failed read, gives null.
        final List<GroupChat> groupChatList = readGroupChats(cursor);
        if (groupChatList.size() == 1) {
            return groupChatList.get(0);
        }
        return null;
    }

    /**
     * Rebuilds one chat per cursor row. An exception stops the walk and returns the chats built so
     * far, and the cursor is closed either way.
     */
    private List<GroupChat> readGroupChats(Cursor cursor) {
        List<GroupChat> groupChatList = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                do {
                    final String groupChatJid = cursor.getString(cursor.getColumnIndex(GROUP_JID));
                    final String resource = cursor.getString(cursor.getColumnIndex(GROUP_NICKNAME));
                    final String name = new String(cipher.decryptOrFallback(cursor.getBlob(cursor.getColumnIndex(SUBJECT))));
                    final int state = cursor.getInt(cursor.getColumnIndex(STATE));
                    final int localState = cursor.getInt(cursor.getColumnIndex(LOCAL_STATE));
                    final int maxParticipant = cursor.getInt(cursor.getColumnIndex(MAX_PARTICIPANT));
                    // Only the bare JID is stored, so the resource is set on the Jid afterwards
                    // when a nickname was saved.
                    EditableGroupChat groupChat = new EditableGroupChat(new Jid(groupChatJid), name);

                    if (!StringUtils.isEmpty(resource)) {
                        groupChat.getJid().setResource(resource);
                    }

                    // NULL key or password columns leave those fields unset on the chat.
                    final byte[] encryptedKey = cursor.getBlob(cursor.getColumnIndex(ENCRYPTION_KEY));
                    if (encryptedKey != null) {
                        byte[] key = cipher.decryptOrFallback(encryptedKey);
                        // The decrypted bytes are wrapped directly as an AES key spec.
                        SecretKeySpec encryptionKey = new SecretKeySpec(key, "AES");
                        groupChat.setEncryptionKey(encryptionKey);
                    }
                    final byte[] encodedPassword = cursor.getBlob(cursor.getColumnIndex(PASSWORD));
                    if (encodedPassword != null) {
                        final byte[] decodedPassword = cipher.decryptOrFallback(encodedPassword);
                        groupChat.setPassword(new String(decodedPassword));
                    }

                    // These columns hold whatever toString wrote in save, or NULL when nothing was
                    // saved, and are passed as they are to fromName.
                    final Affiliation affiliation = Affiliation.fromName(cursor.getString(cursor.getColumnIndex(AFFILIATION)));
                    final Role role = Role.fromName(cursor.getString(cursor.getColumnIndex(ROLE)));
                    groupChat.setVersion(state);
                    groupChat.setSize(localState);
                    groupChat.setFlags(maxParticipant);
                    groupChat.setAffiliation(affiliation);
                    groupChat.setRole(role);

                    groupChatList.add(groupChat.build());
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log2.log("ChatEntryStore", "Catch exception when loading " + e.getMessage());
        } finally {
            cursor.close();
        }
        return groupChatList;
    }

    @Override
    public synchronized void deleteByKey(Jid key) {
        // Participants are cleared using the full Jid before the row is deleted by its bare JID.
        chatHistoryStore.clearParticipants(key);
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_GROUP_CHAT,
                GROUP_JID + " = ?", new String[]{key.toBareJid()});
    }

    /**
     * Resolved from ServiceContainer in the constructor; only deleteByKey uses it.
     */
    private ParticipantStore chatHistoryStore;

    public static final String TABLE_GROUP_CHAT = "TableGroupChat";
    public static final String _ID = "_id";
    public static final String GROUP_JID = "GroupchatJid";
    public static final String GROUP_NICKNAME = "nickname";
    public static final String SUBJECT = "Subject";
    public static final String STATE = "State";
    public static final String LOCAL_STATE = "localState";
    public static final String ENCRYPTION_KEY = "EncryptionKey";
    /**
     * The value is the column name on disk. Changing it would stop reads and writes from matching
     * existing tables.
     */
    public static final String PASSWORD = "pasword";
    public static final String MAX_PARTICIPANT = "maxParticipant";

    private static final String AFFILIATION = "affiliation";
    private static final String ROLE = "role";
}
