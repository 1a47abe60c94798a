/*
 * Holds the app's settings as one shared object: static fields are global switches, and instance
 * fields are stored in an ObjectStore record under the key "Config". ConfigHolder loads that
 * record on the first getInstance call, or builds defaults, then fills in whatever older data
 * lacked and saves. Setters change a field and most set the dirty flag; save writes only while
 * that flag is set. readPayload and writeTo must list the fields in the same order, with each
 * newer field read only past a version check. The config also keeps an encrypted key pair, whose
 * decryption key is rederived from stored parameters.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import javax.crypto.spec.SecretKeySpec;

import sasl.Transports.TransportType;
import otr.DataEncryptor;
import otr.KeyDerivation;
import otr.KeyHelper;
import app.services.RecordStoreProvider;
import app.services.ScreenLockProvider;
import app.xmpp.Packet.Availability;
import app.cache.ObjectStore;
import util.StringUtils;

/**
 * Element2 supplies the writeTo/readPayload persistence hooks; SyncCheckpoint's timestamp is kept
 * in idleTimeout.
 */
public class AppConfig extends Element2 implements SyncCheckpoint {
	public static boolean notifyEnabled = true;
	public static boolean vibrateEnabled = true;
	public static long lastSyncTime = -1L;
	public static boolean debugMode;
	public static boolean clearOnExit = true;
	public static boolean OTR_ENABLED = true;
	public static Class<?> lastActivityClass;
	public static String lastError = "";
	public static String appName = "StealthChat";
	public static String productName = "AstraChat";
	public static String appLabel;
	public static String upgradeUrl;
	public static boolean autoStartEnabled;
	public static boolean logTraffic;
	// group rooms get a password and an AES key, and invitations travel OTR-encrypted (MucRoomManager)
	public static boolean encryptedGroups = OTR_ENABLED;
	public static String flavor = productName;
	public static boolean requireAvailable;
	public static boolean hideConferenceServer;
	public static String botServer;
	// bare JID of the support contact that the settings screen's chat-support command opens (AccountFlow)
	public static String supportJid = System.getProperty("astrachat.support.jid", "support@vendor.example");
	public static boolean CLEANUP_ENABLED = true;
	public static String dataPath = "";
	public static String rmsName = "";
	public static String hostName = "";
	public static String locale = "";
	public static String keyAlias = "";
	public static String username = "";
	public static String password = "";
	public static boolean upgradeNeeded;
	public static boolean migrated;
	public static String serverUrl = "";
	public static String proxyHost = "";
	/**
	 * Parallel arrays, so index i of languageCodes is shown as index i of languageNames; index 0
	 * ("auto") becomes the default language of a fresh config.
	 */
	public static String[] languageCodes = { "auto", "en" };
	public static String[] languageNames = { "Auto", "English" };
	public static boolean verboseLogging = false;
	// chat/call screen display switches: message lock icons, the call's session key, the burn-timer button
	public static boolean showEncryptionStatus = true;
	public static boolean showCallEncryptionKey = true;
	public static boolean burnTimerEnabled = true;
	// roster: hide contacts not linked to an account (read by ChatPresenter.isContactVisible)
	public static boolean hideUnlinkedContacts;

	// Lazily loads the stored config, or creates and saves a fresh one.
	private static class ConfigHolder {
		/**
		 * The JVM runs this initializer once, on the first access to ConfigHolder from
		 * getInstance, and class initialization makes concurrent first callers wait for that
		 * single load.
		 */
		private static final AppConfig instance = load();

		private static AppConfig load() {
			final ObjectStore store = new ObjectStore();
			store.setFactory(RecordStoreProvider.get());
			AppConfig config;

			boolean dirty = false;
			try {
				// A missing record surfaces as IOException and leads to the fresh-config branch;
				// store must be set by hand because writeTo never writes it.
				config = (AppConfig) store.get("Config");
				config.store = store;
			} catch (IOException e) {
				if (Log2.isTraceEnabled()) {
					Log2.debug("No config data found in RMS, creating initial config", e);
				}

				config = new AppConfig();
				config.store = store;
				// Both the instance flag and the local dirty flag are set, so the save at the end
				// runs for every new config.
				config.dirty = true;
				config.roster = new ConfigAccountRepository(new ArrayList());
				config.accountList = new ItemList();
				config.deviceId = generateDeviceId();
				config.lastRoute = "";
				config.defaultLanguage = languageCodes[0];
				config.saveOnChange = true;
				config.showAvatars = true;
				config.showTimestamps = true;
				config.compactView = true;
				config.ftpEnabled = false;
				config.keepAlive = true;
				AppConfig.initExpiry(config);
				dirty = true;
			}

			// Data saved below version 5400 stops before the key fields, so keyPairSpec stays null
			// and keys are generated here; fresh configs also take this branch.
			if (config.keyPairSpec == null) {
				AppConfig.initKeys(config);
				dirty = true;
			}

			// Data below version 5404 leaves pollInterval at 0, so any non-positive value is reset
			// to 60000.
			if (config.pollInterval <= 0L) {
				config.pollInterval = 60000L;
				dirty = true;
			}

			if (config.routeCache == null) {
				config.routeCache = new ItemList();
				dirty = true;
			}

			// Stage 0 means never set; it is derived from the cached data, e.g. one route-cache
			// entry gives 2, an empty cache with a non-empty cache key gives 3, and neither gives
			// 1.
			if (config.setupStage == 0) {
				if (config.getRouteCache().size() > 0) {
					config.setupStage = 2;
				} else if (!StringUtils.isEmpty(config.getCacheKey())) {
					config.setupStage = 3;
				} else {
					config.setupStage = 1;
				}

				dirty = true;
			}

			// Runs on every load, so the status list is re-sorted even when nothing else changed.
			config.normalizeStatusList();
			// Saves only if a step above created or repaired data, so an up-to-date record is not
			// rewritten on each start.
			if (dirty) {
				config.dirty = true;
				config.save();
			}

			return config;
		}
	}

	/**
	 * Set by setters and by load; only a successful put in save clears it.
	 */
	private boolean dirty = false;
	private ObjectStore store;
	private ConversationStore roster = null;
	private boolean hasSavedState = false;
	private ItemList accountList;
	private String deviceId;
	private String defaultLanguage;
	private boolean saveOnChange;
	/**
	 * 2 on a fresh object; readPayload sets it to 1 in its finally block, even when reading stops
	 * early.
	 */
	private int loadState = 2;
	private long expiryA;
	private long expiryB;
	private long expiryC;
	private String lastRoute = "";
	/**
	 * With keyIterations and keyPassword, the input from which getSecretKey rederives secretKey.
	 */
	private otr.EncryptedMessage keyPairSpec;
	private int keyIterations = 10000;
	private String keyPassword;
	/**
	 * Encoded public and private keys, encrypted with secretKey through DataEncryptor.
	 */
	private otr.EncryptedMessage publicKeyBytes;
	private otr.EncryptedMessage privateKeyBytes;
	/**
	 * Not written by writeTo, so after a load it is null until getSecretKey derives it.
	 */
	private SecretKeySpec secretKey;
	private long pollInterval;
	private ItemList routeCache;
	private String cacheKey = "";
	private boolean sendReceipts = false;
	private boolean showOnline = false;
	private boolean playSounds = false;
	private TransportType transportType = TransportType.TCP;
	private String lastUsername = "";
	private boolean lockEnabled = false;
	private boolean autoLogin = true;
	private long maxFileSize = 2097152L;
	private String privacyKey = "";
	private ItemList statusList;
	private boolean showTimestamps = true;
	private boolean showAvatars = true;
	private boolean compactView = true;
	private String themeName = "";
	private long firstSeen = 0L;
	private long lastSeen = 0L;
	private boolean ftpEnabled;
	/**
	 * 0 means unset; load always replaces 0 with 1, 2 or 3.
	 */
	private int setupStage;
	private boolean strictMode;
	private long idleTimeout;
	private boolean keepAlive = true;

	public static AppConfig getInstance() {
		return ConfigHolder.instance;
	}

	/**
	 * Generates a random 16-byte password, derives the secret key from it, then stores both halves
	 * of a new key pair encrypted with that key, so only the password, iterations and key spec are
	 * needed to read them back.
	 */
	private static void initKeys(AppConfig config) {
		try {
			SecureRandom secureRandom = new SecureRandom();
			byte[] passwordBytes = new byte[16];
			secureRandom.nextBytes(passwordBytes);
			config.keyPassword = StringUtils.encode(passwordBytes);
			// The iteration count comes from KeyHelper with the argument 100 and is saved, because
			// deriving the key again needs the same count.
			config.keyIterations = new KeyHelper("SC").computeIterations(100L);
			KeyDerivation deriver = new KeyDerivation(config.keyIterations, "SC");
			config.keyPairSpec = deriver.createKeySpec(config.keyPassword.toCharArray());
			// The derived key is kept for this session; after a reload, getSecretKey rebuilds it
			// from keyPairSpec and the same password.
			config.secretKey = deriver.deriveKey(config.keyPassword.toCharArray());
			DataEncryptor dataEncryptor = new DataEncryptor(config.secretKey);
			KeyPair keyPair = new KeyHelper("SC").generateKeyPair(secureRandom);
			config.publicKeyBytes = dataEncryptor.encrypt(keyPair.getPublic().getEncoded());
			config.privateKeyBytes = dataEncryptor.encrypt(keyPair.getPrivate().getEncoded());
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Deadlines 1, 3 and 6 hours after now; with now = 0 they are 3600000, 10800000 and 21600000
	 * ms.
	 */
	private static void initExpiry(AppConfig config) {
		long now = System.currentTimeMillis();
		config.expiryA = now + 3600000L;
		config.expiryB = now + 10800000L;
		config.expiryC = now + 21600000L;
	}

	/**
	 * Hashes the current time text joined with a random long, so two calls in the same millisecond
	 * still differ through the random part.
	 */
	public static String generateDeviceId() {
		return "Chat"
				+ StringUtils.hash((Long.toString(System.currentTimeMillis()) + Long.toString(new Random().nextLong()))
						.getBytes());
	}

	/**
	 * Decrypts both stored key encodings with the secret key and rebuilds the pair through
	 * KeyHelper; any decryption or decoding failure is thrown as GeneralSecurityException or the
	 * RuntimeException from getSecretKey.
	 */
	public KeyPair getKeyPair() throws GeneralSecurityException {
		DataEncryptor dataEncryptor = new DataEncryptor(getSecretKey());
		byte[] publicKeyEncoded = dataEncryptor.decrypt(this.publicKeyBytes);
		byte[] privateKeyEncoded = dataEncryptor.decrypt(this.privateKeyBytes);
		return new KeyHelper("SC").restoreKeyPair(publicKeyEncoded, privateKeyEncoded);
	}

	/**
	 * Four defaults (online, away, do not disturb, extended away); their labels are looked up
	 * once, when AppConfig is initialized.
	 */
	private static CustomStatus[] defaultStatuses = { new CustomStatus(Availability.ONLINE, LocalizedStrings.getString("message.status.available"), false),
			new CustomStatus(Availability.AWAY, LocalizedStrings.getString("message.status.away"), false),
			new CustomStatus(Availability.DND, LocalizedStrings.getString("message.status.dnd"), false),
			new CustomStatus(Availability.XA, LocalizedStrings.getString("message.status.xa"), false), };

	/**
	 * Builds the status list on first use from accountList plus the defaults, then sorts it in
	 * place by copying to an array, sorting with ShellSort and writing back by index.
	 */
	private void normalizeStatusList() {
		if (statusList == null) {
			// Capacity is the account count plus twice the defaults, e.g. 3 accounts give 3 + 4 ×
			// 2 = 11.
			statusList = new ItemList(accountList.size() + defaultStatuses.length * 2);
			statusList.addList(accountList);
			statusList.addArray(defaultStatuses);
		}

		int size = statusList.size();
		Object[] sortableArray = new Object[size];

		for (int i = 0; i < size; i++) {
			sortableArray[i] = statusList.get(i);
		}

		ShellSort.sort(sortableArray);

		for (int i = 0; i < size; i++) {
			statusList.set(i, sortableArray[i]);
		}
	}

	@Override
	public void save() {
		if (dirty) {
			try {
				store.put(this, "Config");
				this.dirty = false;
			} catch (IOException e) {
				Log2.error("Failed to save config changes", e);
			}
		}
	}

	public ConversationStore getRoster() {
		return this.roster;
	}

	/**
	 * Linear scan with exact, case-sensitive equality on account names; an empty roster returns
	 * false.
	 */
	public boolean hasAccount(String accountName) {
		final List<Account2> allAccounts = getRoster().getConversations();

		for (Account2 account : allAccounts) {
			if (account.getAccountName().equals(accountName)) {
				return true;
			}
		}

		return false;
	}

	public List<Account2> getAccounts() {
		return this.roster.getConversations();
	}

	public ItemList getStatusList() {
		return this.statusList;
	}

	public String getDeviceId() {
		return this.deviceId;
	}

	public String getLocale() {
		return locale;
	}

	public boolean isSendReceipts() {
		return sendReceipts;
	}

	public void setSendReceipts(boolean sendReceipts) {
		this.sendReceipts = sendReceipts;
		this.dirty = true;
	}

	public boolean isAutoLogin() {
		return autoLogin;
	}

	public void setAutoLogin(boolean autoLogin) {
		this.autoLogin = autoLogin;
		this.dirty = true;
	}

	/**
	 * Derived on first call from keyPairSpec, keyIterations and keyPassword and then cached; any
	 * failure is thrown as an unchecked RuntimeException.
	 */
	public SecretKeySpec getSecretKey() {
		if (this.secretKey == null) {
			try {
				this.secretKey = new KeyDerivation(this.keyPairSpec, this.keyIterations, "SC")
						.deriveKey(this.keyPassword.toCharArray());
			} catch (Exception exception) {
				throw new RuntimeException();
			}
		}

		return this.secretKey;
	}

	public ItemList getRouteCache() {
		return routeCache;
	}

	/**
	 * Stores a new ItemList filled by addList rather than the caller's list object.
	 */
	public void setRouteCache(ItemList routeCache) {
		this.routeCache = new ItemList(routeCache.size());
		this.routeCache.addList(routeCache);
		this.dirty = true;
	}

	/**
	 * Package-private, for code in this package that changes fields directly and still needs the
	 * next save to write them.
	 */
	void markDirty() {
		this.dirty = true;
	}

	// Fields were added over time; older stored versions stop reading early.
	@Override
	protected void readPayload(DataInputStream reader, short version) throws IOException {
		try {
			// The roster is rebuilt from the stored Vector of accounts.
			this.roster = new ConfigAccountRepository((Vector) ObjectSerializer.readObject(reader));
			this.hasSavedState = reader.readBoolean();
			this.accountList = (ItemList) ObjectSerializer.readObject(reader);
			// A null account list is replaced, because normalizeStatusList reads its size.
			if (this.accountList == null) {
				this.accountList = new ItemList();
			}

			this.deviceId = reader.readUTF();
			this.sendReceipts = reader.readBoolean();
			this.showOnline = reader.readBoolean();
			this.playSounds = reader.readBoolean();
			this.defaultLanguage = reader.readUTF();
			this.transportType = TransportType.fromName(reader.readUTF());
			this.lastRoute = reader.readUTF();
			this.lastUsername = reader.readUTF();
			// Each guard returns once the stored version is older than the next field; unread
			// fields keep their initializers or the values load repairs afterwards.
			if (version < 617) {
				return;
			}

			this.lockEnabled = reader.readBoolean();
			this.autoLogin = reader.readBoolean();
			if (version < 3120) {
				return;
			}

			this.privacyKey = reader.readUTF();
			if (version < 4032) {
				return;
			}

			this.maxFileSize = reader.readLong();
			if (version < 4202) {
				return;
			}

			this.loadState = reader.readInt();
			if (version < 5106) {
				return;
			}

			this.saveOnChange = reader.readBoolean();
			if (version < 5208) {
				// Data older than 5208 has no expiry times, so they are computed from the current
				// time.
				initExpiry(this);
				return;
			}

			this.expiryA = reader.readLong();
			this.expiryB = reader.readLong();
			this.expiryC = reader.readLong();
			if (version < 5400) {
				return;
			}

			this.keyPairSpec = (otr.EncryptedMessage) ObjectSerializer.readObject(reader);
			this.keyIterations = reader.readInt();
			this.keyPassword = reader.readUTF();
			this.publicKeyBytes = (otr.EncryptedMessage) ObjectSerializer.readObject(reader);
			this.privateKeyBytes = (otr.EncryptedMessage) ObjectSerializer.readObject(reader);
			if (version < 5404) {
				return;
			}

			this.pollInterval = reader.readLong();
			this.routeCache = (ItemList) ObjectSerializer.readObject(reader);
			if (version < 5407) {
				return;
			}

			this.cacheKey = reader.readUTF();
			if (version < 6029) {
				return;
			}

			this.showAvatars = reader.readBoolean();
			this.showTimestamps = reader.readBoolean();
			this.compactView = reader.readBoolean();
			this.themeName = reader.readUTF();
			if (version < 6103) {
				return;
			}

			this.firstSeen = reader.readLong();
			this.lastSeen = reader.readLong();
			if (version < 6213) {
				return;
			}

			this.ftpEnabled = reader.readBoolean();
			// Reading the flag also turns Log2 on or off, so logging follows the stored setting
			// from load onward.
			Log2.setEnabled(this.ftpEnabled);
			if (version < 6418) {
				return;
			}

			this.setupStage = reader.readInt();
			if (version < 6530) {
				return;
			}

			this.strictMode = reader.readBoolean();
			if (version < 6537) {
				return;
			}

			this.idleTimeout = reader.readLong();
			if (version < 6568) {
				return;
			}

			this.keepAlive = reader.readBoolean();
		} finally {
			// In finally, so loadState becomes 1 even when a read throws.
			loadState = 1;
		}

	}

	@Override
	public void writeTo(DataOutputStream writer) throws IOException {
		super.writeTo(writer);
		Vector v = new Vector();
		// Only the roster's group conversations are written; readPayload wraps the list it reads
		// back in a ConfigAccountRepository.
		final List<Account2> conversations = this.roster.getGroupConversations();

		for (Account2 conversation : conversations) {
			v.addElement(conversation);
		}

		ObjectSerializer.writeObject(v, writer);
		writer.writeBoolean(this.hasSavedState);
		ObjectSerializer.writeObject(this.accountList, writer);
		writer.writeUTF(this.deviceId);
		writer.writeBoolean(this.sendReceipts);
		writer.writeBoolean(this.showOnline);
		writer.writeBoolean(this.playSounds);
		writer.writeUTF(this.defaultLanguage);
		writer.writeUTF(this.transportType.toString());
		writer.writeUTF(this.lastRoute);
		writer.writeUTF(this.lastUsername);
		writer.writeBoolean(this.lockEnabled);
		writer.writeBoolean(this.autoLogin);
		writer.writeUTF(this.privacyKey);
		writer.writeLong(this.maxFileSize);
		writer.writeInt(this.loadState);
		writer.writeBoolean(this.saveOnChange);
		writer.writeLong(this.expiryA);
		writer.writeLong(this.expiryB);
		writer.writeLong(this.expiryC);
		ObjectSerializer.writeObject(this.keyPairSpec, writer);
		writer.writeInt(this.keyIterations);
		writer.writeUTF(this.keyPassword);
		ObjectSerializer.writeObject(this.publicKeyBytes, writer);
		ObjectSerializer.writeObject(this.privateKeyBytes, writer);
		writer.writeLong(this.pollInterval);
		ObjectSerializer.writeObject(this.routeCache, writer);
		writer.writeUTF(this.cacheKey);
		writer.writeBoolean(this.showAvatars);
		writer.writeBoolean(this.showTimestamps);
		writer.writeBoolean(this.compactView);
		writer.writeUTF(this.themeName);
		writer.writeLong(this.firstSeen);
		writer.writeLong(this.lastSeen);
		writer.writeBoolean(this.ftpEnabled);
		Log2.setEnabled(this.ftpEnabled);
		writer.writeInt(this.setupStage);
		writer.writeBoolean(this.strictMode);
		writer.writeLong(this.idleTimeout);
		writer.writeBoolean(this.keepAlive);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Device ID: ").append(this.deviceId).append(" Serialise Version: ").append(this.getSerializeVersion());
		List<Account2> accounts = this.getAccounts();

		for(final Account2 account : accounts) {
			sb.append(account.toString());
		}

		return sb.toString();
	}

	public String getLastUsername() {
		return this.lastUsername;
	}

	public Account2 getFirstAccount() {
		// Returns the first conversation of type AccountTypes.typeCount, or null when there is
		// none.
		final List<Account2> firstConv = this.roster.getConversationsByType(AccountTypes.typeCount);
		if(firstConv.size() > 0) {
			return firstConv.get(0);
		}

		return null;
	}

	public String getPrivacyKey() {
		return this.privacyKey;
	}

	public void setPrivacyKey(String privacyKey) {
		this.privacyKey = privacyKey;
	}

	public boolean isSaveOnChange() {
		return this.saveOnChange;
	}

	public void setSaveOnChange(boolean saveOnChange) {
		this.saveOnChange = saveOnChange;
		this.dirty = true;
	}

	public boolean isShowTimestamps() {
		return this.showTimestamps;
	}

	public void setShowTimestamps(boolean showTimestamps) {
		this.showTimestamps = showTimestamps;
		this.dirty = true;
	}

	public boolean isShowAvatars() {
		return this.showAvatars;
	}

	public void setShowAvatars(boolean showAvatars) {
		this.showAvatars = showAvatars;
		this.dirty = true;
	}

	public boolean isCompactView() {
		return this.compactView;
	}

	public void setCompactView(boolean compactView) {
		this.compactView = compactView;
		this.dirty = true;
	}

	public String getThemeName() {
		return this.themeName;
	}

	public void setThemeName(String themeName) {
		this.themeName = themeName;
		this.dirty = true;
	}

	public long getPollInterval() {
		return this.pollInterval;
	}

	public void setPollInterval(long pollInterval) {
		this.pollInterval = pollInterval;
		this.dirty = true;
	}

	public String getCacheKey() {
		return this.cacheKey;
	}

	public void setCacheKey(String cacheKey) {
		// An equal value returns early and does not mark the config dirty.
		if (this.cacheKey.equals(cacheKey)) {
			return;
		}
		this.cacheKey = cacheKey;
		this.dirty = true;
	}

	@Override
	public long getTimestamp() {
		return this.idleTimeout;
	}

	@Override
	public void setTimestamp(long value) {
		// Only a changed value marks the config dirty, so repeated updates with the same time
		// cause no write.
		if (this.idleTimeout != value) {
			this.idleTimeout = value;
			this.dirty = true;
		}
	}

	public void setFirstSeen(long firstSeen) {
		if (this.firstSeen != firstSeen) {
			this.firstSeen = firstSeen;
			this.dirty = true;
		}
	}

	public long getFirstSeen() {
		return this.firstSeen;
	}
	
	public void setLastSeen(long lastSeen) {
		if (this.lastSeen != lastSeen) {
			this.lastSeen = lastSeen;
			this.dirty = true;
		}
	}

	public long getLastSeen() {
		return this.lastSeen;
	}

	public void setFtpEnabled(boolean ftpEnabled) {
		this.ftpEnabled = ftpEnabled;
		this.dirty = true;
	}

	public boolean isFtpEnabled() {
		return this.ftpEnabled;
	}

	public int getSetupStage() {
		return this.setupStage;
	}

	public void setSetupStage(int setupStage) {
		this.setupStage = setupStage;
		this.dirty = true;
	}

	public boolean isKeepAlive() {
		return this.keepAlive;
	}

	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
		this.dirty = true;
	}

	public void resetCache() {
		// Resets the screen-lock provider together with clearing the route cache and cache key.
		ScreenLockProvider.get().reset();
		this.routeCache = new ItemList();
		this.cacheKey = "";
	}
}
