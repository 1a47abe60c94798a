package storage;

public interface RecordStoreFactory {
    ByteSink openStore(String name, boolean createIfNecessary) throws RecordStoreException;

    String[] listStores();

    void deleteStore(String name) throws RecordStoreException;
}
