package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Enumeration;
import java.util.Vector;
import otr.DataEncryptor;
import otr.EncryptedMessage;
import storage.InvalidRecordEnumerationException;
import storage.RecordCursor;
import storage.ByteSink;
import storage.RecordStoreException;
import storage.RecordStoreFactory;
import storage.RecordStoreUtil;
import sasl.Jid;
import app.ui.helpers.ByteUtils2;

public class RmsChatHistorySerializer implements IndexedChatStore {
	private RecordStoreFactory storeManager;

	private DataEncryptor encryptor;

	private final String storePrefix;

	private int nextIndex;

	public RmsChatHistorySerializer(RecordStoreFactory storeManager, DataEncryptor encryptor, int storeId) {
		this.storeManager = storeManager;
		this.encryptor = encryptor;
		// Store names are this prefix followed by a decimal history index; the constructor and
		// saveRecord parse that suffix back with Integer.parseInt.
		storePrefix = "6bd9e528" + storeId;
		nextIndex = -1;
		String[] storeNames = this.storeManager.listStores();

		for (int i = 0; i < storeNames.length; ++i)
			if (storeNames[i].startsWith(storePrefix))
				nextIndex = Math
						.max(nextIndex,
								Integer.parseInt(storeNames[i].substring(storePrefix
										.length())));

		// Makes nextIndex one past the highest existing index, or 0 when none exists. For example,
		// stores with suffixes 3 and 7 give 8.
		++nextIndex;
	}

	@Override
	public ChatHistory loadHistory(int historyIndex) throws IOException {
		ByteSink store = null;

		// Security and record store failures reach callers as IOException. The store is closed in
		// every case.
		try {
			store = storeManager.openStore(storePrefix + historyIndex, false);
			ChatHistory history = loadPage(historyIndex, store);
			appendPages(store, history, true);
			return history;
		} catch (GeneralSecurityException ex) {
			Log2.error(this.getClass().getName() + ".load", ex);
			throw new IOException(ex.getMessage());
		} catch (RecordStoreException ex) {
			Log2.error(this.getClass().getName() + ".load", ex);
			throw new IOException(ex.getMessage());
		} finally {
			if (store != null)
				RecordStoreUtil.close(store);
		}
	}

	// Record 1 of a store holds the history header.
	private ChatHistory loadPage(int historyIndex, ByteSink store) throws IOException {
		ChatHistory history = new ChatHistory(historyIndex);

		try {
			DataInputStream in = new DataInputStream(
					new ByteArrayInputStream(store.getRecord(1)));
			history.setKey(in.readUTF());
			history.setMaxSize(in.readInt());
			ContactCrypto context = readSecurityContext(in);
			history.setId(context);
			history.setLastTimestamp(Long.MIN_VALUE);
			// Fields after the security context are optional and read only while bytes remain.
			// Shorter headers get these defaults instead.
			if (in.available() > 0)
				history.setLastTimestamp(in.readLong());

			int selectedIndex;
			if (in.available() > 0)
				selectedIndex = in.readInt();
			else if (store.count() > 1)
				selectedIndex = findLowestIndex(store);
			else
				selectedIndex = -1;

			history.setSelectedIndex(selectedIndex);
			if (in.available() > 0)
				history.setStatusText(in.readUTF());
			return history;
		} catch (RecordStoreException ex) {
			Log2.error("RmsChatHistorySerializer::readHeader", ex);
			throw new IOException(ex.getMessage());
		}
	}

	// Lowest record id other than the header record.
	private int findLowestIndex(ByteSink store)
			throws RecordStoreException {
		RecordCursor records = null;

		try {
			records = store.enumerateRecords(null, null, false);
			int firstRecord = Integer.MAX_VALUE;

			int record;
			while (records.hasNext()) {
				record = records.nextRecordId();
				if (record != 1)
					firstRecord = Math.min(record, firstRecord);
			}

			// Integer.MAX_VALUE when no record other than the header exists.
			return firstRecord;
		} finally {
			if (records != null)
				records.destroy();
		}
	}

	private ContactCrypto readSecurityContext(DataInputStream in)
			throws IOException {
		if (in.available() == 0)
			return null;
		else
			try {
				EncryptedMessage encrypted = (EncryptedMessage) ObjectSerializer
						.readObject(in);
				return (ContactCrypto) ObjectSerializer
						.readObject(new DataInputStream(
								new ByteArrayInputStream(encryptor
										.decryptEax(encrypted))));
			} catch (Exception ex) {
				Log2.error("Failed to decrypt security context",
						ex);
				return null;
			}
	}

	// Reads page records from the selected index on until no further record exists.
	private void appendPages(ByteSink store, ChatHistory history,
			boolean encrypted) throws RecordStoreException,
			IOException, GeneralSecurityException {
		int recordIndex = history.getSelectedIndex();
		// Record 1 is the header, so an index below 2 means there are no pages to read.
		if (recordIndex < 2)
			return;
		try {
			while (true) {
				Enumeration items = readPages(store, recordIndex, encrypted).elements();
				while (items.hasMoreElements())
					history.addItems(new ChatMessageAction[] { (ChatMessageAction) items.nextElement() });
				++recordIndex;
			}
		} catch (InvalidRecordEnumerationException ex) {
			return;
		}
	}

	// A page starts with an item count followed by length-prefixed items;
	// a count of 1 with a zero length marks one item filling the rest of the record.
	private Vector readPages(ByteSink store, int rIdx,
			boolean encrypt) throws RecordStoreException,
			IOException, GeneralSecurityException {
		Vector items = new Vector();
		byte[] chatItemBytes = store.getRecord(rIdx);
		if (encrypt)
			chatItemBytes = encryptor
					.decrypt(new EncryptedMessage(chatItemBytes));
		short flag = ByteUtils2.readShort(chatItemBytes, 0);
		short c = ByteUtils2.readShort(chatItemBytes, 2);
		if (flag == 1 && c == 0) {
			ByteArrayInputStream bais = new ByteArrayInputStream(
					chatItemBytes, 4, chatItemBytes.length - 4);

			Object item = ObjectSerializer.readObject(new DataInputStream(
					bais));

			// Anything other than a ChatItemModel makes the whole page fail with IOException.
			if (!(item instanceof ChatItemModel))
				throw new IOException(getClass().getName()
						+ ".readPage - serialized data contains invalid object of type "
						+ item.getClass().getName());
			items.addElement(((ChatItemModel) item).createView());
		} else {
			// A count of 1 with size 0 was handled above, so offset 2 is the first item's length.
			// For example, count 2 with sizes 5 and 3 moves offset 2, 4, 9, 11, 14.
			int offset = 2;
			for (int i = 0; i < flag; ++i) {
				short sSize = ByteUtils2.readShort(chatItemBytes, offset);
				offset += 2;
				ByteArrayInputStream bais = new ByteArrayInputStream(
						chatItemBytes, offset, sSize);
				offset += sSize;
				Object item = ObjectSerializer
						.readObject(new DataInputStream(bais));

				if (!(item instanceof ChatItemModel))
					throw new IOException(getClass().getName()
							+ ".readPage - serialized data contains invalid object of type "
							+ item.getClass().getName());
				items.addElement(((ChatItemModel) item).createView());
			}
		}
		return items;
	}

	@Override
	public void deleteHistory(int historyIndex) throws IOException {
		try {
			storeManager.deleteStore(storePrefix + historyIndex);
		} catch (RecordStoreException ex) {
			Log2.error("RmSChatHistorySerializer::readHeader", ex);
			throw new IOException(ex.getMessage());
		}
	}

	// Reports each stored history; histories that cannot be read are deleted.
	@Override
	public void saveRecord(ProgressListener progressListener)
			throws IOException {
		String storeNames[] = storeManager.listStores();
		for (int i = 0; i < storeNames.length; ++i) {
			if (storeNames[i].startsWith(storePrefix)) {
				int historyIndex = Integer.parseInt(storeNames[i]
						.substring(storePrefix.length()));
				ByteSink store = null;
				try {
					store = storeManager.openStore(storePrefix
							+ historyIndex, false);
					ChatHistory sHistory = loadPage(historyIndex, store);
					progressListener.onProgress(historyIndex, new Jid(
							sHistory.getKey()));
				} catch (IOException ioe) {
					Log2.error("Failed to enumerate chat history "
							+ historyIndex, ioe);
					RecordStoreUtil.delete(storeManager, storeNames[i]);
				} catch (RecordStoreException fe) {
					Log2.error("Failed to enumerate chat history "
							+ historyIndex, fe);
					RecordStoreUtil.delete(storeManager, storeNames[i]);
				} finally {
					RecordStoreUtil.close(store);
				}
			}
		}
	}
}
