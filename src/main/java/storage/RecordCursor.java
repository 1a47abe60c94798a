package storage;

public interface RecordCursor {
    boolean hasNext();

    int nextRecordId() throws RecordStoreException;

    byte[] nextRecord() throws RecordStoreException;

    void destroy();
}
