package storage;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.BufferedInputStream;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * A record store kept in one file: a header (layout version, next record id) followed by a log of
 * record writes and deletes, replayed into memory when the store is opened and compacted when it is opened again.
 */
public class FileRecordStore implements ByteSink {
    static final int LAYOUT_VERSION = 2;
    private static final int OP_SET = 1;
    private static final int OP_DELETE = 2;

    private final File file;
    private final TreeMap<Integer, byte[]> records = new TreeMap<Integer, byte[]>();
    private int nextId = 1;
    private int logEntries;
    private boolean deleted;
    private boolean cutShort;

    FileRecordStore(File file) throws RecordStoreException {
        this.file = file;
        try {
            if (file.exists()) {
                replay();
                if (cutShort || logEntries > 2 * records.size() + 16) {
                    compact();
                }
            } else {
                compact();
            }
        } catch (IOException e) {
            throw new RecordStoreException(file.getName() + ": " + e);
        }
    }

    private void replay() throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            in.readInt();
            nextId = Math.max(1, in.readInt());
            while (true) {
                int op;
                try {
                    op = in.readByte();
                } catch (EOFException e) {
                    break;
                }
                try {
                    int id = in.readInt();
                    if (op == OP_SET) {
                        byte[] data = new byte[in.readInt()];
                        in.readFully(data);
                        records.put(id, data);
                    } else {
                        records.remove(id);
                    }
                    nextId = Math.max(nextId, id + 1);
                    logEntries++;
                } catch (EOFException e) {
                    // a write cut short: the entry is lost, and the file is rewritten without it
                    cutShort = true;
                    break;
                }
            }
        } finally {
            in.close();
        }
    }

    private void compact() throws IOException {
        File tmp = new File(file.getPath() + ".tmp");
        DataOutputStream dos = new DataOutputStream(new FileOutputStream(tmp));
        try {
            dos.writeInt(LAYOUT_VERSION);
            dos.writeInt(nextId);
            for (Integer id : records.keySet()) {
                byte[] data = records.get(id);
                dos.writeByte(OP_SET);
                dos.writeInt(id);
                dos.writeInt(data.length);
                dos.write(data);
            }
        } finally {
            dos.close();
        }
        if (!tmp.renameTo(file)) {
            file.delete();
            if (!tmp.renameTo(file)) {
                throw new IOException("cannot write " + file);
            }
        }
        logEntries = records.size();
    }

    private void log(int op, int id, byte[] data) throws RecordStoreException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(data == null ? 5 : data.length + 9);
            DataOutputStream dos = new DataOutputStream(bytes);
            dos.writeByte(op);
            dos.writeInt(id);
            if (data != null) {
                dos.writeInt(data.length);
                dos.write(data);
            }
            FileOutputStream out = new FileOutputStream(file, true);
            try {
                out.write(bytes.toByteArray());
            } finally {
                out.close();
            }
            logEntries++;
        } catch (IOException e) {
            throw new RecordStoreException(file.getName() + ": " + e);
        }
    }

    private void checkOpen() throws RecordStoreNotOpenException {
        if (deleted) {
            throw new RecordStoreNotOpenException(file.getName() + " was deleted");
        }
    }

    private byte[] find(int id) throws RecordStoreException {
        checkOpen();
        byte[] data = records.get(id);
        if (data == null) {
            throw new InvalidRecordEnumerationException("no record " + id + " in " + file.getName());
        }
        return data;
    }

    synchronized void markDeleted() {
        deleted = true;
    }

    @Override
    public synchronized int count() throws RecordStoreException {
        checkOpen();
        return records.size();
    }

    @Override
    public synchronized int version() throws RecordStoreException {
        checkOpen();
        return LAYOUT_VERSION;
    }

    @Override
    public synchronized int getSize() throws RecordStoreException {
        checkOpen();
        int size = 8;
        for (byte[] data : records.values()) {
            size += 9 + data.length;
        }
        return size;
    }

    @Override
    public synchronized byte[] getRecord(int id) throws RecordStoreException {
        byte[] data = find(id);
        byte[] copy = new byte[data.length];
        System.arraycopy(data, 0, copy, 0, data.length);
        return copy;
    }

    @Override
    public synchronized int getRecord(int id, byte[] buffer, int offset) throws RecordStoreException {
        byte[] data = find(id);
        System.arraycopy(data, 0, buffer, offset, data.length);
        return data.length;
    }

    @Override
    public synchronized void setRecord(int id, byte[] data, int offset, int length) throws RecordStoreException {
        find(id);
        byte[] copy = new byte[length];
        System.arraycopy(data, offset, copy, 0, length);
        log(OP_SET, id, copy);
        records.put(id, copy);
    }

    @Override
    public synchronized int addRecord(byte[] data, int offset, int length) throws RecordStoreException {
        checkOpen();
        byte[] copy = new byte[length];
        if (data != null) {
            System.arraycopy(data, offset, copy, 0, length);
        }
        int id = nextId;
        log(OP_SET, id, copy);
        records.put(id, copy);
        nextId++;
        return id;
    }

    @Override
    public synchronized void deleteRecord(int id) throws RecordStoreException {
        find(id);
        log(OP_DELETE, id, null);
        records.remove(id);
    }

    @Override
    public synchronized RecordCursor enumerateRecords(Object filter, Object comparator, boolean keepUpdated)
            throws RecordStoreException {
        checkOpen();
        final Iterator<Integer> ids = new TreeMap<Integer, byte[]>(records).keySet().iterator();
        return new RecordCursor() {
            @Override
            public boolean hasNext() {
                return ids.hasNext();
            }

            @Override
            public int nextRecordId() throws RecordStoreException {
                if (!ids.hasNext()) {
                    throw new InvalidRecordEnumerationException("no more records in " + file.getName());
                }
                return ids.next();
            }

            @Override
            public byte[] nextRecord() throws RecordStoreException {
                return getRecord(nextRecordId());
            }

            @Override
            public void destroy() {
            }
        };
    }

    // Every write is on disk when it returns, so closing keeps the store usable for its other holders.
    @Override
    public synchronized void close() throws RecordStoreException {
        checkOpen();
    }
}
