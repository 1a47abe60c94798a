package storage;

// A named store of numbered records (ids start at 1).
public interface ByteSink {
    int count() throws RecordStoreException;

    int version() throws RecordStoreException;

    int getSize() throws RecordStoreException;

    byte[] getRecord(int id) throws RecordStoreException;

    int getRecord(int id, byte[] buffer, int offset) throws RecordStoreException;

    void setRecord(int id, byte[] data, int offset, int length) throws RecordStoreException;

    int addRecord(byte[] data, int offset, int length) throws RecordStoreException;

    void deleteRecord(int id) throws RecordStoreException;

    RecordCursor enumerateRecords(Object filter, Object comparator, boolean keepUpdated) throws RecordStoreException;

    void close() throws RecordStoreException;
}
