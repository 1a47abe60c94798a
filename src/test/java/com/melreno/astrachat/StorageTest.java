package com.melreno.astrachat;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import app.services.RecordStoreProvider;
import app.ui.helpers.StanzaCodec;
import otr.DataEncryptor;
import sasl.Jid;
import storage.ByteSink;
import unnamed.Account2;
import unnamed.AppConfig;
import unnamed.ChatHistory;
import unnamed.ChatHistoryStore;
import unnamed.ChatItemModel;
import unnamed.ChatMessageAction;
import unnamed.ChatMessageModel;
import unnamed.ConnectionManager;
import unnamed.Contact;
import unnamed.ContactCrypto;
import unnamed.ContactExporter;
import unnamed.ContactsManager;
import unnamed.ConversationStore;
import unnamed.FileTransferModel;
import unnamed.ImageStore;
import unnamed.Message;
import unnamed.MessageStore2;
import unnamed.MutableAccount;
import unnamed.ObjectSerializer;
import unnamed.ResponseListener;
import unnamed.RmsContactStore;
import unnamed.SecureStorage;
import unnamed.ServiceContainer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Each job saves through the app, then the app starts again in a new process and reads back what was saved. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    @Test
    public void settingsAndTheAtRestKeysSurviveARestart() throws Exception {
        AppDriver.inNewProcess(ChangeSettings.class);
        AppDriver.inNewProcess(CheckSettings.class);
    }

    public static class ChangeSettings implements Runnable {
        @Override
        public void run() {
            AppDriver.startApplication();
            AppConfig config = AppConfig.getInstance();
            config.setShowAvatars(false);
            config.setThemeName("dark");
            config.setPollInterval(120000L);
            config.save();
            System.setProperty("t4.secretKey", Arrays.toString(config.getSecretKey().getEncoded()));
            try {
                System.setProperty("t4.publicKey", Arrays.toString(config.getKeyPair().getPublic().getEncoded()));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    public static class CheckSettings implements Runnable {
        @Override
        public void run() {
            AppDriver.startApplication();
            AppConfig config = AppConfig.getInstance();
            assertFalse(config.isShowAvatars());
            assertEquals("dark", config.getThemeName());
            assertEquals(120000L, config.getPollInterval());
            // the AES key is unwrapped again from its password, and the DSA pair decrypts with it
            assertEquals(System.getProperty("t4.secretKey"), Arrays.toString(config.getSecretKey().getEncoded()));
            try {
                assertEquals(System.getProperty("t4.publicKey"),
                        Arrays.toString(config.getKeyPair().getPublic().getEncoded()));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void aSavedAccountIsStillThereAfterARestart() throws Exception {
        AppDriver.inNewProcess(SaveAccount.class);
        AppDriver.inNewProcess(CheckAccount.class);
    }

    public static class SaveAccount implements Runnable {
        @Override
        public void run() {
            AppDriver.startApplication();
            saveAlice();
            // an edit replaces the saved copy
            ConversationStore roster = AppConfig.getInstance().getRoster();
            MutableAccount edit = roster.openSession(roster.getConversations().get(0));
            edit.setPassword("changed");
            roster.saveSession(edit);
        }
    }

    static void saveAlice() {
        MutableAccount account = MutableAccount.generateClientId();
        account.setUsername("alice@localhost");
        account.setPassword("secret");
        account.setServer("127.0.0.1");
        AppConfig.getInstance().getRoster().saveSession(account);
    }

    public static class CheckAccount implements Runnable {
        @Override
        public void run() {
            AppDriver.startApplication();
            List<Account2> accounts = AppConfig.getInstance().getAccounts();
            assertEquals(1, accounts.size());
            assertEquals("alice@localhost", accounts.get(0).getUsername());
            assertEquals("changed", accounts.get(0).getPassword());
            assertEquals("127.0.0.1", accounts.get(0).getServer());
        }
    }

    @Test
    public void rosterContactsAndAvatarsAreSavedListedAndDeletedAcrossRestarts() throws Exception {
        AppDriver.inNewProcess(SaveContacts.class);
        AppDriver.inNewProcess(CheckContacts.class);
    }

    static ContactsManager contactsOfAlice() {
        return ConnectionManager.getSettings(AppConfig.getInstance().getAccounts().get(0));
    }

    static List<String> listContacts(RmsContactStore store) {
        final List<String> names = new ArrayList<>();
        store.enumerateContacts(new ResponseListener() {
            @Override
            public void onEvent(Long id, Contact contact) {
                names.add(contact.getJid().toBareJid() + "=" + contact.getName2());
            }
        });
        Collections.sort(names);
        return names;
    }

    public static class SaveContacts implements Runnable {
        @Override
        public void run() {
            AppDriver.startApplication();
            saveAlice();
            ContactsManager contacts = contactsOfAlice();
            for (String name : new String[] {"bob", "carol", "dave"}) {
                contacts.getFileStore().save(new Contact(new Jid(name + "@localhost"), name.toUpperCase()));
                contacts.getConnection().save(new Jid(name + "@localhost"), (name + " picture").getBytes());
            }
            contacts.getFileStore().delete(new Contact(new Jid("carol@localhost"), "CAROL"));
            contacts.getConnection().delete(new Jid("carol@localhost"));
            assertEquals(Arrays.asList("bob@localhost=BOB", "dave@localhost=DAVE"), listContacts(contacts.getFileStore()));
        }
    }

    public static class CheckContacts implements Runnable {
        @Override
        public void run() {
            AppDriver.startApplication();
            ContactsManager contacts = contactsOfAlice();
            RmsContactStore store = contacts.getFileStore();
            ImageStore avatars = contacts.getConnection();
            assertEquals(Arrays.asList("bob@localhost=BOB", "dave@localhost=DAVE"), listContacts(store));
            assertEquals("DAVE", store.load(new Jid("dave@localhost")).getName2());
            assertNull(store.load(new Jid("carol@localhost")));
            assertEquals("bob picture", new String(avatars.load(new Jid("bob@localhost")).getData()));
            assertNull(avatars.load(new Jid("carol@localhost")));
            // deleting after the restart goes through the rebuilt indices
            store.delete(store.load(new Jid("dave@localhost")));
            avatars.delete(new Jid("dave@localhost"));
            store.save(new Contact(new Jid("erin@localhost"), "ERIN"));
            assertEquals(Arrays.asList("bob@localhost=BOB", "erin@localhost=ERIN"), listContacts(store));
            assertNull(avatars.load(new Jid("dave@localhost")));
            assertEquals("bob picture", new String(avatars.load(new Jid("bob@localhost")).getData()));
        }
    }

    @Test
    public void chatHistoryIsSavedEncryptedListedReloadedAndDeleted() throws Exception {
        AppDriver.inNewProcess(ReceiveMessages.class);
        AppDriver.inNewProcess(ReadAndDeleteBob.class);
        AppDriver.inNewProcess(CheckBobDeleted.class);
    }

    static ChatHistoryStore historiesOfAlice() {
        return ConnectionManager.getStatus(AppConfig.getInstance().getAccounts().get(0));
    }

    /** A message stanza as the server delivers it, stored as ChatSession.receiveStored stores it. */
    static void receive(ChatHistoryStore histories, String from, String id, String payload) {
        ChatHistory history = histories.borrow(new Jid(from), true, false);
        history.addItems((ChatMessageAction) StanzaCodec.parseSent("<message xmlns='jabber:client' type='chat' from='"
                + from + "/phone' to='alice@localhost/t4' id='" + id + "'>" + payload + "</message>"));
        histories.store(history);
        histories.release(history);
    }

    static List<String> texts(ChatHistory history) {
        List<String> texts = new ArrayList<>();
        for (ChatItemModel item : history.loadRecent()) {
            texts.add(item instanceof FileTransferModel ? "file " + ((FileTransferModel) item).getFileName()
                    : item.getEntry().getBodyText());
        }
        return texts;
    }

    static SQLiteDatabase database(Class<?> store) {
        try {
            return ((SQLiteOpenHelper) ServiceContainer.resolve(store)).getReadableDatabase();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int rows(Class<?> store, String table, String contact) {
        try (Cursor c = database(store).rawQuery("SELECT * FROM " + table + " WHERE contactJID = ?",
                new String[] {contact})) {
            return c.getCount();
        }
    }

    public static class ReceiveMessages implements Runnable {
        @Override
        public void run() {
            AppDriver.startApplication();
            saveAlice();
            ChatHistoryStore histories = historiesOfAlice();
            receive(histories, "bob@localhost", "m1", "<body>hello alice</body>");
            receive(histories, "bob@localhost", "m2", "<body>photo</body><x xmlns='jabber:x:oob'>"
                    + "<url>https://127.0.0.1/upload/photo.jpg</url></x>");
            receive(histories, "carol@localhost", "m3", "<body>hi from carol</body>");
        }
    }

    public static class ReadAndDeleteBob implements Runnable {
        @Override
        public void run() {
            AppDriver.startApplication();
            ChatHistoryStore histories = historiesOfAlice();
            List<String> conversations = new ArrayList<>();
            for (Enumeration<?> e = histories.elements(); e.hasMoreElements(); e.nextElement()) {
                conversations.add(((Jid) e.nextElement()).toBareJid());
            }
            Collections.sort(conversations);
            assertEquals(Arrays.asList("bob@localhost", "carol@localhost"), conversations);

            ChatHistory bob = histories.borrow(new Jid("bob@localhost"), false, false);
            assertEquals(Arrays.asList("hello alice", "file https://127.0.0.1/upload/photo.jpg"), texts(bob));
            // the message text is at rest only in its encrypted form
            try (Cursor c = database(MessageStore2.class).rawQuery("SELECT Message FROM Entries", null)) {
                assertEquals(3, c.getCount());
                while (c.moveToNext()) {
                    String stored = new String(c.getBlob(0));
                    assertFalse(stored, stored.contains("hello") || stored.contains("carol"));
                }
            }
            assertEquals(1, rows(ContactExporter.class, "chatFileTransfer", "bob@localhost"));

            // delete the conversation as ChatManager.closeChat does
            bob.clearMessages();
            histories.release(bob);
            try {
                ((MessageStore2) ServiceContainer.resolve(MessageStore2.class)).removeMessage("bob@localhost");
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static class CheckBobDeleted implements Runnable {
        @Override
        public void run() {
            AppDriver.startApplication();
            ChatHistoryStore histories = historiesOfAlice();
            assertTrue(texts(histories.borrow(new Jid("bob@localhost"), true, false)).isEmpty());
            assertEquals(0, rows(ContactExporter.class, "chatFileTransfer", "bob@localhost"));
            assertEquals(Arrays.asList("hi from carol"), texts(histories.borrow(new Jid("carol@localhost"), false, false)));
        }
    }

    @Test
    public void legacyRecordStoreHistoryIsCopiedIntoSqliteWhenConversationsAreListed() throws Exception {
        AppDriver.inNewProcess(ListLegacyHistory.class);
        AppDriver.inNewProcess(ReadCopiedHistory.class);
    }

    static byte[] serialize(Object... values) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Object value : values) {
            if (value instanceof String) {
                out.writeUTF((String) value);
            } else if (value instanceof Integer) {
                out.writeInt((Integer) value);
            } else if (value instanceof Long) {
                out.writeLong((Long) value);
            } else if (value instanceof Short) {
                out.writeShort((Short) value);
            } else if (value instanceof byte[]) {
                out.write((byte[]) value);
            } else {
                ObjectSerializer.writeObject(value, out);
            }
        }
        return bytes.toByteArray();
    }

    static byte[] legacyItem(String id, String body) throws Exception {
        Message message = new Message.MessageBuilder().setId(id).setType(Message.MessageType.CHAT).setBody(body)
                .setFrom(new Jid("frank@localhost/pc")).setTo(new Jid("alice@localhost/t4"))
                .setTimestamp(1000L + id.hashCode()).build();
        byte[] item = serialize(new ChatMessageModel(message));
        return serialize((short) item.length, item);
    }

    /** A conversation as an older version kept it: a record store of a header and encrypted pages of items. */
    static void writeLegacyHistory(String peer) throws Exception {
        AppConfig config = AppConfig.getInstance();
        DataEncryptor encryptor = new DataEncryptor(config.getSecretKey());
        int account = config.getAccounts().get(0).getAccountKey();
        ByteSink store = RecordStoreProvider.get().openStore("6bd9e528" + account + "0", true);
        byte[] header = serialize(peer, 50, encryptor.encryptEax(serialize(new ContactCrypto())), 0L, 2, "last seen");
        store.addRecord(header, 0, header.length);
        byte[] page = encryptor.encrypt(serialize((short) 2, legacyItem("old1", "from the old days"),
                legacyItem("old2", "still here"))).toBytes();
        store.addRecord(page, 0, page.length);
    }

    public static class ListLegacyHistory implements Runnable {
        @Override
        public void run() {
            AppDriver.startApplication();
            saveAlice();
            try {
                writeLegacyHistory("frank@localhost");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            Enumeration<?> conversations = historiesOfAlice().elements();
            assertEquals("frank@localhost", ((Jid) conversations.nextElement()).toBareJid());
            for (String name : RecordStoreProvider.get().listStores()) {
                assertFalse(name, name.startsWith("6bd9e528"));
            }
        }
    }

    public static class ReadCopiedHistory implements Runnable {
        @Override
        public void run() {
            AppDriver.startApplication();
            ChatHistory frank = historiesOfAlice().borrow(new Jid("frank@localhost"), false, false);
            assertEquals("last seen", frank.getStatusText());
            assertEquals(Arrays.asList("from the old days", "still here"), texts(frank));
        }
    }

    @Test
    public void chatStoresOfTheFirstVersionAreUpgradedWhenTheAppOpensThem() throws Exception {
        AppDriver.inNewProcess(UpgradeFirstVersionStores.class);
    }

    static void firstVersionDatabase(String name, String... sql) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath(name), null);
        for (String statement : sql) {
            db.execSQL(statement);
        }
        db.setVersion(1);
        db.close();
    }

    /** Version 1 stores, in the tables their migrations read: texts and pictures not yet encrypted. */
    public static class UpgradeFirstVersionStores implements Runnable {
        @Override
        public void run() {
            firstVersionDatabase("ChatHistory.db", "CREATE TABLE TableHistory (_id INTEGER PRIMARY KEY,"
                    + "ContactJID TEXT,LastChat TEXT,TimeUntilBurn INTEGER,securityContext BLOB,State TEXT)",
                    "INSERT INTO TableHistory (ContactJID,LastChat,TimeUntilBurn) VALUES ('bob@localhost','photo',0)");
            firstVersionDatabase("ChatEntry.db", "CREATE TABLE Entries (_id INTEGER PRIMARY KEY,Message TEXT,"
                    + "IsReceiptWasRequested BOOLEAN,EncryptedMesssage TEXT,DeliveryState INTEGER,MessageBurnAt INTEGER,"
                    + "MillisBeforeBurn INTEGER,timestamp INTEGER,IsFromUser BOOLEAN,ContactJID TEXT,model INT,"
                    + "MessagePacketID TEXT)", "INSERT INTO Entries (Message,DeliveryState,MessageBurnAt,timestamp,"
                    + "IsFromUser,ContactJID,model,MessagePacketID) VALUES ('hello from v1',0,0,1000,0,'bob@localhost',"
                    + "1,'v1a'), ('photo',0,0,2000,0,'bob@localhost',2,'v1b')");
            firstVersionDatabase("ChatFiletransfer.db", "CREATE TABLE chatFileTransfer (_id INTEGER PRIMARY KEY,"
                    + "contactJID TEXT,pakcetID TEXT,state INTEGER,uri TEXT,metadataRetrieve INTEGER)",
                    "INSERT INTO chatFileTransfer (contactJID,pakcetID,state,uri,metadataRetrieve) "
                    + "VALUES ('bob@localhost','v1b',0,'https://127.0.0.1/upload/old.jpg',0)");
            firstVersionDatabase("ChatImages.db", "CREATE TABLE Images (_id INTEGER PRIMARY KEY,Contact TEXT,"
                    + "PacketId TEXT,EncodedData BLOB)", "INSERT INTO Images VALUES (1,'bob','v1b',X'010203')");
            AppDriver.startApplication();
            saveAlice();
            ChatHistory bob = historiesOfAlice().borrow(new Jid("bob@localhost"), false, false);
            // the conversation's last activity is read from the upgraded messages
            assertEquals(2000L, bob.getLastActivity());
            assertEquals(Arrays.asList("hello from v1", "file https://127.0.0.1/upload/old.jpg"), texts(bob));
            try {
                assertArrayEquals(new byte[] {1, 2, 3}, ((SecureStorage) ServiceContainer.resolve(SecureStorage.class))
                        .load(new Jid("bob@localhost"), "v1b"));
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }
}
