/*
 * Keeps ICE candidates in SQLite, grouped under a transport session id, and reads them back as a
 * set ordered by priority. save writes one row per candidate. A unique index on the ufrag column
 * means that saving a candidate whose ufrag is already stored updates that row rather than adding
 * another. loadHistory selects every row whose session-id column equals its argument and rebuilds
 * each candidate through IceCandidate.CandidateBuilder. It collects them in a TreeSet ordered by
 * CandidatePriorityComparator.
 */
package chat.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.TreeSet;

import sasl.Jid;
import app.xmpp.IceCandidate;
import unnamed.LogStore;

public class FileTransferTransportStore extends SQLiteOpenHelper implements LogStore {


    public FileTransferTransportStore(Context context) {
        super(context, "fileTransferTransportList.db", null, 1);
    }

    @Override
    public void save(String sid, IceCandidate transport) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        // The column names do not match their contents: cid holds the ufrag and host holds the
        // password. loadHistory reads them back into those same builder fields.
        values.put(transportSidColumn, sid);
        values.put(cidColumn, transport.getUfrag());
        values.put(hostColumn, transport.getPassword());
        values.put(jidColumn, transport.getJid().toString());
        values.put(portColumn, transport.getPort());
        values.put(priorityColumn, transport.getPriority());
        // The type is stored in its toString form and read back through CandidateType.fromValue,
        // so those two must stay in step. The Jid likewise round-trips through toString and new
        // Jid.
        values.put(typeColumn, transport.getType().toString());
        try {
            db.insertOrThrow(tableName, null, values);
        } catch (SQLiteConstraintException sqlE) {
            values.remove(cidColumn);
            // With the key column removed, the update rewrites every other field, including the
            // session id. A ufrag saved again under a new sid therefore moves to that sid. Insert
            // failures other than constraint violations propagate to the caller.
            db.update(tableName, values, cidColumn + " = ? ", new String[]{transport.getUfrag()});
        }
    }

    @Override
    public TreeSet<IceCandidate> loadHistory(String contact) {
        final TreeSet<IceCandidate> history;
        SQLiteDatabase db = getReadableDatabase();

        String[] args = {
                contact
        };
        // A TreeSet keeps one element per comparator-equal value, so a candidate ranked equal to
        // one already added is not kept.
        history = new TreeSet<>(new IceCandidate.CandidatePriorityComparator());
        // The argument is matched against the session-id column, which save fills from its sid
        // parameter.
        Cursor cursor = db.query(tableName, null, transportSidColumn
                + " = ?", args, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    final IceCandidate.CandidateBuilder transportBuilder = new IceCandidate.CandidateBuilder()
                            .setUfrag(cursor.getString(cursor.getColumnIndex(cidColumn)))
                            .setPassword(cursor.getString(cursor.getColumnIndex(hostColumn)))
                            .setPort(cursor.getInt(cursor.getColumnIndex(portColumn)))
                            .setPriority(cursor.getLong(cursor.getColumnIndex(priorityColumn)))
                            .setType(IceCandidate.CandidateType.fromValue(cursor.getString(cursor.getColumnIndex(typeColumn))))
                            .setJid(new Jid(cursor.getString(cursor.getColumnIndex(jidColumn))));

                    history.add(new IceCandidate(transportBuilder));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return history;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls onCreate only on the first getWritableDatabase or
        // getReadableDatabase call, after the instance field initializers below have run.
        db.execSQL(createTableSql);
        db.execSQL(createIndexSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    private final String tableName = "jingleFileTransferList";
    private final String transportSidColumn = "transportSid";
    private final String cidColumn = "cid";
    private final String hostColumn = "host";
    private final String jidColumn = "jid";
    private final String portColumn = "port";
    private final String priorityColumn = "priority";
    private final String typeColumn = "type";

    private final String createTableSql = "CREATE TABLE " + tableName + " (_id INTEGER PRIMARY KEY," +
            transportSidColumn + " TEXT," +
            cidColumn + " TEXT," +
            hostColumn + " TEXT," +
            jidColumn + " TEXT," +
            portColumn + " INTEGER," +
            priorityColumn + " INTEGER," +
            typeColumn + " TEXT" +
            ");";

    /**
     * Enforces one row per ufrag; this is what turns a repeat save into an update.
     */
    private final String createIndexSql = "CREATE UNIQUE INDEX UIX_FILE_TRANSFER_TRANSPORT_LIST ON " + tableName +
            " (" + cidColumn + ");";

}
