package unnamed;

import tasks.AsyncTask2;
import tasks.TaskCallback;
import storage.IndexFile;
import encoding.IntegerListEncoder;
import app.services.FileUtilProvider;
import net.jalvovia.ByteCountListener;
import net.jalvovia.EntryStore;
import net.jalvovia.Url;
import storage.ByteSink;
import storage.RecordCursor;
import storage.RecordStoreException;
import storage.RecordStoreFactory;
import storage.RecordStoreUtil;
import util.Base64Util;
import util.FileListBuilder;
import util.PhoneNormalizer;
import util.StringUtils;
import text.LineReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

public class Repository extends WeakObservable implements TaskCallback, PhonebookRegistrar {
    private static Repository instance = new Repository();
    private static final String SUBSCRIBER_CHECK_URL = "https://" + AppConfig.hostName
            + "/tks/SubscriberCheck.ashx";
    private static RecordStoreFactory storeFactory;
    private AsyncTask2 operation;
    private ByteCountListener transport;
    private int generation = -1;
    private ByteSink contactsStore = null;
    RepositoryState state = new RepositoryState();
    private ByteSink metaStore = null;
    private String username;
    private String password;
    private final Object indexLock = new Object();
    private BTree firstNameIndex;
    private BTree lastNameIndex;
    private int regionCode;
    private List<WeakReference<RegistrationCallback>> listeners = new ArrayList<WeakReference<RegistrationCallback>>();
    private Object lock = new Object();

    public static void setStorage(RecordStoreFactory factory) {
        storeFactory = factory;
    }

    @Override
    public void register(String username, String password) {
        this.username = username;
        this.password = password;
    }

    private Repository() {
    }

    public static Repository getInstance() {
        return instance;
    }

    @Override
    public void applyState(ByteCountListener transport, boolean flag) {
        this.transport = transport;
        synchronized (lock) {
            if (operation != null) {
                return;
            }

            loadMetadata();

            operation = new RepositoryTask(this);
            operation.setCallback(this);
            operation.start(0);
        }
    }

    private void loadMetadata() {
        // Already loaded
        if (metaStore != null) {
            return;
        }

        synchronized (lock) {
            try {
                metaStore = storeFactory.openStore("a8d52f9eMetaData", true);
                if (metaStore.count() > 1 || metaStore.version() != 2) {
                    RecordStoreUtil.delete(storeFactory, "a8d52f9eMetaData");
                    metaStore = storeFactory.openStore("a8d52f9eMetaData", true);
                }

                if (metaStore.count() == 1) {
                    byte[] metaRecord = metaStore.getRecord(1);
                    state.load(metaRecord);
                }

                generation = state.getGeneration();
                if (generation != -1) {
                    IndexFile[] files = openIndices(generation);
                    synchronized (indexLock) {
                        this.firstNameIndex = new BTree(files[0]);
                        this.lastNameIndex = new BTree(files[1]);
                    }
                }
            } catch (RecordStoreException e) {
                Log2.error("Repository::MetaRead");
            }
        }
    }

    @Override
    public boolean isLoaded() {
        synchronized (indexLock) {
            return this.firstNameIndex != null && this.lastNameIndex != null;
        }
    }

    @Override
    public void setRetryCount(int regionCode) {
        this.regionCode = regionCode;
    }

    @Override
    public int getFirstRoute() {
        return this.regionCode;
    }

    private int getGenerationSlot() {
        return generation == 0 ? 1 : 0;
    }

    final void importContacts() throws Throwable {
        Log2.log("Opening store");
        contactsStore = storeFactory.openStore("a8d52f9eContacts", true);

        // Detect any existing contacts and merge them into the contact list
        Map<String, Contact3> allExistingContacts = new LinkedHashMap<String, Contact3>();
        RecordCursor enumerator = contactsStore.enumerateRecords(null, null, false);
        try {
            while (enumerator.hasNext()) {
                int id = enumerator.nextRecordId();
                Vector contacts = loadContacts(id);
                Enumeration elements = contacts.elements();
                while (elements.hasMoreElements()) {
                    Contact3 record = (Contact3) elements.nextElement();
                    allExistingContacts.put(record.getNote(), record);
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // If the store becomes corrupted, we just discard it and delete the store
            allExistingContacts.clear();
            clearStores();
        }

        Log2.log("Deleting existing in process contacts");

        RecordStoreUtil.delete(storeFactory, "a8d52f9eContacts");
        contactsStore = storeFactory.openStore("a8d52f9eContacts", true);

        ResultListener task = (ResultListener) ServiceContainer.resolve(ResultListener.class);
        task.onResults(allExistingContacts);
        task.onResult(contactsStore);
        task.onError(regionCode);

        // If any exceptions are thrown here, they will be propagated
        task.onComplete();
        state.setState(1);
        saveState();
    }

    private void clearStores() {
        RecordStoreUtil.delete(storeFactory, "a8d52f9eContacts");
        AppConfig.getInstance().setLastSeen(0);
        AppConfig.getInstance().setFirstSeen(0);
        AppConfig.getInstance().save();
    }

    @Override
    public Enumeration lookupEntries(String query, int count, CancellationToken cancellable)
            throws TooManyResultsException {
        long t1 = System.currentTimeMillis();
        if (query == null) {
            throw new NullPointerException("Repository::search");
        }

        query = query.toLowerCase().trim();

        BTree firstIndexTemp;
        BTree lastIndexTemp;
        synchronized (lock) {
            firstIndexTemp = firstNameIndex;
            lastIndexTemp = lastNameIndex;
        }

        if (firstIndexTemp == null || lastIndexTemp == null) {
            return new Vector().elements();
        }

        HitCounter counter = new HitCounter();
        FileListBuilder builder = new FileListBuilder(new ResultComparator(this));
        ResponseHandler handler = new SearchResultCallback(this, cancellable, builder, count,
                counter);
        firstIndexTemp.traverseFrom(query.getBytes(), handler);

        if (!query.equals("")) {
            ResponseHandler handler2 = new LastNameCallback(this, cancellable, builder, count,
                    counter);
            lastIndexTemp.traverseFrom(query.getBytes(), handler2);
        }

        Log2.traceTiming("Repository", "search", t1);

        if (counter.get() > count) {
            throw new TooManyResultsException(query, count, counter.get());
        } else {
            return builder.build();
        }
    }

    @Override
    public void onComplete() {
        try {
            operation.getResult();
            notifyObservers();
            notifyListenersReady();
        } catch (Throwable e) {
            Log2.error("Repository::completed", e);
        } finally {
            RecordStoreUtil.close(contactsStore);
            synchronized (lock) {
                state.setLastUpdate((System.currentTimeMillis()));
                saveState();
                operation.removeCallback(this);
                operation = null;
            }
        }
    }

    final void lookupSubscribers() throws RecordStoreException, IOException {
        Log2.log("Opening store");
        contactsStore = storeFactory.openStore("a8d52f9eContacts", true);

        // Build up a list of contacts to index
        RecordCursor enumerator = contactsStore.enumerateRecords(null, null, false);
        FileListBuilder contactsToIndex = new FileListBuilder(new IntegerListEncoder());
        while (enumerator.hasNext()) {
            int id = enumerator.nextRecordId();
            contactsToIndex.add(new Integer(id));
        }

        final int maxRequestSize = 30;
        EntryStore connection = null;
        try {
            Vector entries = null;
            Vector ids = null;
            int seen = 0;
            Enumeration indexes = contactsToIndex.build();
            while (indexes.hasMoreElements()) {
                int id = ((Integer) indexes.nextElement()).intValue();
                if (state.getLastIndexed() >= id) {
                    continue;
                }

                if (entries == null) {
                    entries = new Vector();
                    ids = new Vector(maxRequestSize);
                }

                Vector contacts = loadContacts(id);
                entries.add(contacts);
                ids.add(new Integer(id));

                if (seen >= maxRequestSize || !indexes.hasMoreElements()) {
                    String[] numbers = collectNumbers(entries);
                    Log2.log("Looking up " + numbers.length + " numbers");
                    Hashtable hashResult = null;

                    int retryCount = 0;
                    retry:
                    while (retryCount < 3) {
                        try {
                            if (connection == null) {
                                connection = FileUtilProvider.get().connectWith(
                                        Url.parse(SUBSCRIBER_CHECK_URL), transport);
                            }
                            connection.removeEntry("POST");
                            connection.putEntry("Content-Encoding", "gzip");
                            connection.putEntry("Content-Type", "application/x-www-form-urlencoded");
                            applyAuthorization(connection);

                            hashResult = queryServer(connection, numbers);
                            break retry;
                        } catch (IOException e) {
                            // Drop the connection and retry; the third failure is rethrown
                            if (retryCount == 2) {
                                throw e;
                            }
                            if (connection != null) {
                                try {
                                    connection.commit();
                                } catch (IOException closeError) {
                                }
                                connection = null;
                            }
                        }

                        retryCount++;
                    }

                    Log2.log("Completed lookup");
                    applyLookupResults(entries, hashResult);
                    saveAllContacts(ids, entries);
                    state.setLastIndexed(id);
                    saveState();

                    entries = new Vector();
                    ids = new Vector(maxRequestSize);
                    seen = 0;
                } else {
                    seen++;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // If the store becomes corrupted, we just discard it and delete the store
            clearStores();
        } finally {
            if (connection != null) {
                try {
                    connection.commit();
                } catch (IOException e) {
                }
            }
        }

        // Move to the next state (indexing/refresh)
        state.setState(2);
        state.setLastIndexed(-1);
        saveState();
    }

    private void applyAuthorization(EntryStore connection) throws IOException {
        if (!StringUtils.isEmpty(this.username) && !StringUtils.isEmpty(this.password)) {
            connection.putEntry("Authorization", "Basic "
                    + Base64Util.encode(this.username + ":" + this.password));
        }
    }

    final void createNameIndexEntries() {
        IndexFile.deleteIndex(storeFactory, "a8d52f9eFirstName" + getGenerationSlot() + "idx");
        IndexFile.deleteIndex(storeFactory, "a8d52f9eLastName" + getGenerationSlot() + "idx");
    }

    final void buildIndices() throws RecordStoreException {
        Log2.log("Generating indices");
        byte[] b = new byte[4096];
        IndexFile[] indices = openIndices(getGenerationSlot());
        BTree firstNameIndex = new BTree(indices[0]);
        BTree lastNameIndex = new BTree(indices[1]);

        try {
            Log2.log("Opening store");
            contactsStore = storeFactory.openStore("a8d52f9eContacts", true);

            RecordCursor enumerator = contactsStore.enumerateRecords(null, null, false);
            indices[0].beginBatch();
            indices[1].beginBatch();
            int idx = 0;
            while (enumerator.hasNext()) {
                int id = enumerator.nextRecordId();

                Vector contacts = loadContacts(id);
                Enumeration elements = contacts.elements();
                while (elements.hasMoreElements()) {
                    Contact3 contact = (Contact3) elements.nextElement();

                    int keyLength = writeIndexEntry(contact, contact.getFirstName(), b);
                    firstNameIndex.putRange(b, 0, keyLength, new Long(0));

                    keyLength = writeIndexEntry(contact, contact.getLastName(), b);
                    lastNameIndex.putRange(b, 0, keyLength, new Long(0));

                    idx++;

                    if (idx % 50 == 0) {
                        Log2.log("Indexed " + idx + " contacts");
                    }
                }
            }
            indices[0].endBatch();
            indices[1].endBatch();
            Log2.log("Indexed " + idx + " contacts total");

            state.setState(3);
            saveState();
        } catch (ArrayIndexOutOfBoundsException e) {
            // If the store becomes corrupted, we just discard it
            clearStores();
        }
    }

    private IndexFile[] openIndices(int generation) throws RecordStoreException {
        return new IndexFile[]{new IndexFile(storeFactory, "a8d52f9eFirstName" + generation + "idx"),
                new IndexFile(storeFactory, "a8d52f9eLastName" + generation + "idx")};
    }

    private int writeIndexEntry(Contact3 contact, String name, byte[] data) {
        int idx = 0;
        try {
            byte[] nameBytes = name.toLowerCase().getBytes("utf-8");
            System.arraycopy(nameBytes, 0, data, 0, nameBytes.length);
            idx += nameBytes.length;
            data[idx++] = 0;
            idx += contact.write(data, idx);
        } catch (UnsupportedEncodingException e) {
        }

        return idx;
    }

    final Contact3 decodeContact(byte[] data) {
        int nameLength = 0;
        while (nameLength < data.length && data[nameLength] != 0) {
            nameLength++;
        }
        Contact3 record = new Contact3();
        record.read(data, nameLength + 1);
        return record;
    }

    final void reopenIndices() throws RecordStoreException {
        synchronized (lock) {
            state.nextGeneration();
            generation = state.getGeneration();
            IndexFile[] indices = openIndices(generation);
            synchronized (indexLock) {
                firstNameIndex = new BTree(indices[0]);
                lastNameIndex = new BTree(indices[1]);
            }
            state.setState(0);
            saveState();
        }
    }

    private Hashtable queryServer(EntryStore connection, String[] numbers) throws IOException {
        Hashtable ret = new Hashtable();
        OutputStream output = null;
        try {
            output = connection.openOutputStream();

            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("version=2&numbers=");
            for (int i = 0; i < numbers.length; i++) {
                if (i > 0) {
                    stringBuffer.append(",");
                }
                stringBuffer.append(numbers[i]);
            }
            String request = stringBuffer.toString();
            byte[] bytes = compress(request);

            Log2.log("Querying uncompressed " + request.length() + " bytes, compressed "
                    + bytes.length + " bytes");
            output.write(bytes);

            int protocol = connection.size();
            if (protocol != 200) {
                Log2.error("Repository::lookupAccounts - subscriber check returned " + protocol);
                return ret;
            }

            String line = null;
            LineReader reader = new LineReader(new InputStreamReader(connection.openStream()));
            while (!reader.isAtEnd()) {
                if (line == null) {
                    line = reader.readLine();
                } else {
                    reader.readLine();
                    ret.put(line, new Object());
                    line = null;
                }
            }

        } catch (IOException e) {
            Log2.error("Repository::lookupAccounts", e);
            throw e;
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                }
            }
        }

        return ret;
    }

    // Gzips the request and prefixes it with its uncompressed length (4 bytes, little endian)
    private byte[] compress(String request) throws IOException {
        byte[] uncompressedLength =
                ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
                        .putInt(request.length()).array();
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream(request.length());
        GZIPOutputStream gzipOutput = new GZIPOutputStream(byteOutput);
        gzipOutput.write(request.getBytes("utf-8"));
        gzipOutput.close();
        byteOutput.close();
        byte[] compressedBytes = byteOutput.toByteArray();

        byte[] bytes = new byte[compressedBytes.length + 4];
        System.arraycopy(uncompressedLength, 0, bytes, 0, 4);
        System.arraycopy(compressedBytes, 0, bytes, 4, compressedBytes.length);
        return bytes;
    }

    private Vector loadContacts(int id) throws RecordStoreException {
        Vector contacts = new Vector();
        byte[] data = contactsStore.getRecord(id);
        int idx = 0;
        while (idx < data.length) {
            Contact3 contact = new Contact3();
            idx += contact.read(data, idx);
            contacts.addElement(contact);
        }
        return contacts;
    }

    private void saveContacts(int id, Vector contacts) throws RecordStoreException {
        byte[] data = new byte[4096];
        int idx = 0;

        Enumeration elements = contacts.elements();
        while (elements.hasMoreElements()) {
            Contact3 contact = (Contact3) elements.nextElement();
            idx += contact.write(data, idx);
        }

        contactsStore.setRecord(id, data, 0, idx);
    }

    private void saveAllContacts(Vector ids, Vector entries) throws RecordStoreException {
        for (int i = 0; i < ids.size(); i++) {
            int id = ((Integer) ids.get(i)).intValue();
            Vector contactGroup = (Vector) entries.get(i);
            saveContacts(id, contactGroup);
        }
    }

    private String[] collectNumbers(Vector entries) {
        Hashtable numbers = new Hashtable();
        Object empty = new Object();
        Enumeration contactGroups = entries.elements();
        while (contactGroups.hasMoreElements()) {
            Vector group = (Vector) contactGroups.nextElement();
            Enumeration contacts = group.elements();
            while (contacts.hasMoreElements()) {
                try {
                    Contact3 contact = (Contact3) contacts.nextElement();
                    for (PhoneContact phone : contact.getPhones()) {
                        String normalized = PhoneNormalizer.normalize(regionCode, phone.getPhone());
                        numbers.put(normalized, empty);
                    }
                } catch (IllegalArgumentException e) {
                    // Ignore invalid numbers
                }
            }
        }

        String[] result = new String[numbers.size()];
        int idx = 0;
        Enumeration keys = numbers.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            result[idx] = key;
            idx++;
        }

        return result;
    }

    private void applyLookupResults(Vector entries, Hashtable hashResult) {
        Enumeration contactGroups = entries.elements();
        while (contactGroups.hasMoreElements()) {
            Vector group = (Vector) contactGroups.nextElement();
            Enumeration contacts = group.elements();
            while (contacts.hasMoreElements()) {
                Contact3 contact = (Contact3) contacts.nextElement();
                for (PhoneContact phone : contact.getPhones()) {
                    String normalized = PhoneNormalizer.normalize(regionCode, phone.getPhone());
                    phone.setVerified(hashResult.containsKey(normalized));
                }
            }
        }
    }

    private void saveState() {
        try {
            byte[] metaRecord = state.serialize();
            if (metaStore.count() > 0) {
                metaStore.setRecord(1, metaRecord, 0, metaRecord.length);
            } else {
                metaStore.addRecord(metaRecord, 0, metaRecord.length);
            }
        } catch (RecordStoreException e) {
            Log2.error("Repository::metastore", e);
        }
    }

    @Override
    public void setCallback(RegistrationCallback listener) {
        if (operation != null && operation.getStatus() == 1) {
            listener.onReady();
        } else if (isLoaded()) {
            listener.onFailed();
        }
        listeners.add(new WeakReference(listener));
    }

    private void notifyListenersReady() {
        for (int i = 0; i < listeners.size(); ) {
            WeakReference ref = (WeakReference) listeners.get(i);
            RegistrationCallback l = (RegistrationCallback) ref.get();
            if (l == null) {
                listeners.remove(i);
            } else {
                l.onFailed();
                i++;
            }
        }
    }

    final void notifyListenersUpdating() {
        for (int i = 0; i < listeners.size(); ) {
            WeakReference ref = (WeakReference) listeners.get(i);
            RegistrationCallback l = (RegistrationCallback) ref.get();
            if (l == null) {
                listeners.remove(i);
            } else {
                l.onReady();
                i++;
            }
        }
    }

    @Override
    public void onProgress(int event, String message) {
    }
}
