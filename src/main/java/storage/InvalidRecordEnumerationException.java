package storage;

// Thrown for a record id that the store does not hold.
public class InvalidRecordEnumerationException extends RecordStoreException {
    public InvalidRecordEnumerationException(String message) {
        super(message);
    }
}
