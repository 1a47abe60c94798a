package chat.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;

import app.groupchat.Affiliation;
import app.groupchat.EditableParticipant;
import app.groupchat.GroupChatParticipant;
import app.groupchat.Role;
import sasl.Jid;
import unnamed.ParticipantStore;
import util.StringUtils;

/**
 * The participants of the group chats (MucRoomManager): one row per room and participant, the
 * participant known by its bare JID, or by its nickname in the room when the room does not show it.
 */
public class GroupChatParticipantStore extends SQLiteOpenHelper implements ParticipantStore {

    public GroupChatParticipantStore(Context context) {
        super(context, "GroupChatParticipant.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_PARTICIPANT + " (" +
                _ID + " INTEGER PRIMARY KEY," +
                GROUP_JID + " TEXT," +
                PARTICIPANT_JID + " TEXT," +
                NICKNAME + " TEXT," +
                AVATAR_HASH + " TEXT," +
                AFFILIATION + " TEXT," +
                ROLE + " TEXT," +
                STATUS + " INTEGER" +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The participant of the room with this JID, or with this nickname when no JID is given; null if there is none. */
    @Override
    public synchronized GroupChatParticipant createParticipant(Jid groupJid, String nickname, Jid participantJid) {
        Cursor cursor;
        if (hasJid(participantJid)) {
            cursor = getReadableDatabase().query(TABLE_PARTICIPANT, null, GROUP_JID + " = ? AND " + PARTICIPANT_JID + " = ?",
                    new String[]{groupJid.toBareJid(), participantJid.toBareJid()}, null, null, null);
        } else {
            cursor = getReadableDatabase().query(TABLE_PARTICIPANT, null, GROUP_JID + " = ? AND " + NICKNAME + " = ?",
                    new String[]{groupJid.toBareJid(), String.valueOf(nickname)}, null, null, null);
        }
        HashSet<GroupChatParticipant> found = readParticipants(cursor);
        return found.isEmpty() ? null : found.iterator().next();
    }

    /** At most limit participants of the room. */
    @Override
    public synchronized HashSet<GroupChatParticipant> findParticipants(Jid groupJid, String limit) {
        return readParticipants(getReadableDatabase().query(TABLE_PARTICIPANT, null, GROUP_JID + " = ?",
                new String[]{groupJid.toBareJid()}, null, null, _ID, limit));
    }

    @Override
    public synchronized HashSet<GroupChatParticipant> getFilteredParticipants(Jid groupChatJid, Affiliation filter) {
        return readParticipants(getReadableDatabase().query(TABLE_PARTICIPANT, null, GROUP_JID + " = ? AND " + AFFILIATION + " = ?",
                new String[]{groupChatJid.toBareJid(), String.valueOf(filter)}, null, null, null));
    }

    @Override
    public synchronized void clearParticipants(Jid groupChatJid) {
        getWritableDatabase().delete(TABLE_PARTICIPANT, GROUP_JID + " = ?", new String[]{groupChatJid.toBareJid()});
    }

    @Override
    public synchronized void removeParticipant(Jid groupJid, String nickname) {
        getWritableDatabase().delete(TABLE_PARTICIPANT, GROUP_JID + " = ? AND " + NICKNAME + " = ?",
                new String[]{groupJid.toBareJid(), String.valueOf(nickname)});
    }

    @Override
    public synchronized void save(GroupChatParticipant participant) {
        SQLiteDatabase db = getWritableDatabase();
        String groupJid = participant.getGroupChatJid().toBareJid();
        Jid jid = participant.getJid();

        ContentValues values = new ContentValues();
        values.put(GROUP_JID, groupJid);
        values.put(PARTICIPANT_JID, hasJid(jid) ? jid.toBareJid() : null);
        values.put(NICKNAME, participant.getNickname());
        values.put(AVATAR_HASH, participant.getAddress());
        values.put(AFFILIATION, participant.getAffiliation() == null ? null : participant.getAffiliation().toString());
        values.put(ROLE, participant.getRole() == null ? null : participant.getRole().toString());
        values.put(STATUS, participant.getType());

        int updated;
        if (hasJid(jid)) {
            updated = db.update(TABLE_PARTICIPANT, values, GROUP_JID + " = ? AND " + PARTICIPANT_JID + " = ?",
                    new String[]{groupJid, jid.toBareJid()});
        } else {
            updated = db.update(TABLE_PARTICIPANT, values, GROUP_JID + " = ? AND " + NICKNAME + " = ? AND " + PARTICIPANT_JID + " IS NULL",
                    new String[]{groupJid, String.valueOf(participant.getNickname())});
        }
        if (updated == 0) {
            db.insert(TABLE_PARTICIPANT, null, values);
        }
    }

    @Override
    public synchronized HashSet<GroupChatParticipant> getParticipants(Jid groupJid) {
        return readParticipants(getReadableDatabase().query(TABLE_PARTICIPANT, null, GROUP_JID + " = ?",
                new String[]{groupJid.toBareJid()}, null, null, _ID));
    }

    /** The participants, in every room, whose JID is this contact's. */
    @Override
    public synchronized HashSet<GroupChatParticipant> getOnlineParticipants(Jid contactJid) {
        return readParticipants(getReadableDatabase().query(TABLE_PARTICIPANT, null, PARTICIPANT_JID + " = ?",
                new String[]{contactJid.toBareJid()}, null, null, _ID));
    }

    private static boolean hasJid(Jid jid) {
        return jid != null && !jid.isNullJid() && !StringUtils.isEmpty(jid.toBareJid());
    }

    private HashSet<GroupChatParticipant> readParticipants(Cursor cursor) {
        HashSet<GroupChatParticipant> participants = new HashSet<GroupChatParticipant>();
        try {
            while (cursor.moveToNext()) {
                Jid groupJid = new Jid(cursor.getString(cursor.getColumnIndex(GROUP_JID)));
                String jid = cursor.getString(cursor.getColumnIndex(PARTICIPANT_JID));
                EditableParticipant participant;
                if (StringUtils.isEmpty(jid)) {
                    participant = new EditableParticipant(groupJid, cursor.getString(cursor.getColumnIndex(NICKNAME)));
                } else {
                    participant = new EditableParticipant(groupJid, new Jid(jid));
                    participant.setNickname(cursor.getString(cursor.getColumnIndex(NICKNAME)));
                }
                participant.setUserName(cursor.getString(cursor.getColumnIndex(AVATAR_HASH)));
                participant.setAffiliation(Affiliation.fromName(cursor.getString(cursor.getColumnIndex(AFFILIATION))));
                participant.setRole(Role.fromName(cursor.getString(cursor.getColumnIndex(ROLE))));
                participant.setIndex(cursor.getInt(cursor.getColumnIndex(STATUS)));
                participants.add(participant.toParticipant());
            }
        } finally {
            cursor.close();
        }
        return participants;
    }

    public static final String TABLE_PARTICIPANT = "TableGroupChatParticipant";
    public static final String _ID = "_id";
    public static final String GROUP_JID = "GroupchatJid";
    public static final String PARTICIPANT_JID = "ParticipantJid";
    public static final String NICKNAME = "nickname";
    public static final String AVATAR_HASH = "avatarHash";
    public static final String AFFILIATION = "affiliation";
    public static final String ROLE = "role";
    public static final String STATUS = "status";
}
