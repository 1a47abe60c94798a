/*
 * Editable subclass of Account2: each setter validates its input, writes the inherited field only
 * when the value actually changes, and then sets the dirty flag.
 * ConfigAccountRepository.saveSession reads isDirty to decide whether to store anything and calls
 * clearDirty afterwards, so the flag means unsaved changes. Instances come from the
 * package-private constructors, from two factory methods that build preset accounts with a name
 * not yet present in AppConfig, or from the repository wrapping a clone. Setting the server or the
 * username also fills in a missing domain on the username.
 */
package unnamed;

import app.xmpp.Packet;
import util.StringUtils;
import logging.ByteCounter;
import sasl.Transports.TransportType;

public class MutableAccount extends Account2 {
    /**
     * Used by createPartnerAccount; setProxy throws on null, so this must be assigned before that
     * factory runs.
     */
    public static String defaultProxy;
    /**
     * Also read by createPartnerAccount, through setServer, which rejects null.
     */
    public static String defaultServer;
    /**
     * True once a setter has changed something since creation or the last clearDirty;
     * setLastSyncTime is the one setter that never sets it.
     */
    public boolean dirty = false;

    /**
     * Maps the account type to a capabilities type: 1 gives 3 and 3 gives 1; any other value
     * throws, including 2, which AccountTypes.isValidType accepts.
     */
    MutableAccount(int accountType) {
        switch (accountType) {
            case 1: {
                this.accountCapabilitiesType = 3;
                break;
            }
            case 3: {
                this.accountCapabilitiesType = 1;
                break;
            }
            default: {
                throw new IllegalArgumentException("undefined accountType " + accountType);
            }
        }
    }

    /**
     * Used by the repository to wrap a clone; the dirty flag starts false here as well.
     */
    MutableAccount(Account2 base) {
        super(base);
    }

    public boolean isDirty() {
        return this.dirty;
    }

    public void clearDirty() {
        this.dirty = false;
    }

    /**
     * Builds a type-3 account with preset connection settings (SSL, port 5222, TCP) under the name
     * DefaultChat or its first free numbered variant. It comes back dirty, so saveSession will
     * store it.
     */
    public static MutableAccount generateClientId() {
        MutableAccount newAccount = new MutableAccount(3);
        newAccount.assignUniqueName("DefaultChat");
        newAccount.setUseSsl(true);
        newAccount.setAutoConnect(true);
        newAccount.setSendPresence(true);
        newAccount.setRememberPassword(true);
        newAccount.setPort(5222);
        newAccount.setTransportType(TransportType.TCP);
        return newAccount;
    }

    /**
     * Like generateClientId but for type 1: proxy and server come from the static defaults, and
     * setUseCompression is also switched on.
     */
    public static MutableAccount createPartnerAccount() {
        MutableAccount newAccount = new MutableAccount(1);
        newAccount.setProxy(defaultProxy);
        newAccount.setServer(defaultServer);
        newAccount.assignUniqueName("PartnerChat");
        newAccount.setUseSsl(true);
        newAccount.setAutoConnect(true);
        newAccount.setSendPresence(true);
        newAccount.setRememberPassword(true);
        newAccount.setPort(5222);
        newAccount.setTransportType(TransportType.TCP);
        newAccount.setUseCompression(true);
        return newAccount;
    }

    private void assignUniqueName(String baseName) {
        if (StringUtils.isEmpty(baseName)) {
            throw new IllegalArgumentException("preferredName is required");
        }
        // The suffix starts at 1 but is pre-incremented, so the first numbered candidate is 2:
        // with DefaultChat and DefaultChat2 taken, the result is DefaultChat3.
        int suffix = 1;
        boolean collision = AppConfig.getInstance().hasAccount(baseName);
        String candidate = baseName;
        while (collision) {
            candidate = baseName + ++suffix;
            collision = AppConfig.getInstance().hasAccount(candidate);
        }
        this.accountName = candidate;
        this.dirty = true;
    }

    /**
     * An id can be assigned only once, since a non-zero key blocks any later change; zero means no
     * id, which is why generateAccountId skips it.
     */
    public void setAccountId(int id) {
        if (this.accountKey != 0) {
            throw new IllegalStateException("accountId is already set");
        }
        if (id == 0) {
            throw new IllegalArgumentException("zero is not a valid accountId");
        }
        this.accountKey = id;
        this.dirty = true;
    }

    public void setServer(String value) {
        if (value == null) {
            throw new IllegalArgumentException("server is required");
        }
        // Trimmed before comparing, so " host" and "host" count as the same value.
        value = value.trim();
        if (!value.equals(this.server)) {
            this.server = value;
            // Re-runs domain completion, since a bare username may have been waiting for a server;
            // a username that already has text after its '@' is left unchanged.
            this.appendDomainToUsername();
            this.dirty = true;
        }
    }

    public void setPort(int value) {
        if (this.port != value) {
            this.port = value;
            this.dirty = true;
        }
    }

    public void setProxy(String value) {
        if (value == null) {
            throw new IllegalArgumentException("proxy is required");
        }
        value = value.trim();
        if (!value.equals(this.proxyHost)) {
            this.proxyHost = value;
            this.dirty = true;
        }
    }

    public void setUseSsl(boolean value) {
        if (this.usesSsl != value) {
            this.usesSsl = value;
            this.dirty = true;
        }
    }

    public void setUseCompression(boolean value) {
        if (this.forceSecure != value) {
            this.forceSecure = value;
            this.dirty = true;
        }
    }

    public void setRequireSecure(boolean value) {
        if (this.trusted != value) {
            this.trusted = value;
            this.dirty = true;
        }
    }

    public void setUsername(String value) {
        if (value == null) {
            throw new IllegalArgumentException("username is required");
        }
        // Normalized to trimmed lower case, then compared with the stored name, which may already
        // carry an appended domain. For example, setting "alice" over "alice@host" counts as a
        // change and the domain is appended again.
        value = value.trim().toLowerCase();
        if (!value.equals(this.username)) {
            this.username = value;
            this.appendDomainToUsername();
            this.dirty = true;
        }
    }

    public void setCountryCode(int value) {
        // The range is 1 to 9999 inclusive; 0 or 10000 throws before any comparison.
        if (value >= 1 && value <= 9999) {
            if (this.phoneCode != value) {
                this.phoneCode = value;
                this.dirty = true;
            }
        } else {
            throw new IllegalArgumentException("MutableAccount::setCountryCode");
        }
    }

    public void setPassword(String value) {
        if (value == null) {
            throw new IllegalArgumentException("password is required");
        }
        if (!value.equals(this.password)) {
            this.password = value;
            this.dirty = true;
        }
    }

    public void setAutoConnect(boolean value) {
        if (this.requiresAuth != value) {
            this.requiresAuth = value;
            this.dirty = true;
        }
    }

    public void setRememberPassword(boolean value) {
        if (this.sendsPresence != value) {
            this.sendsPresence = value;
            this.dirty = true;
        }
    }

    public void setSendPresence(boolean value) {
        if (this.useCompression != value) {
            this.useCompression = value;
            this.dirty = true;
        }
    }

    public void setAllowPlaintext(boolean value) {
        if (this.saveEnabled != value) {
            this.saveEnabled = value;
            this.dirty = true;
        }
    }

    public void setTransportType(TransportType value) {
        if (value == null) {
            throw new IllegalArgumentException("connectionTransportType is required");
        }
        if (!this.presence.matches(value)) {
            this.presence = value;
            this.dirty = true;
        }
    }

    public void setAvatar(BotAvatar value) {
        if (value == null) {
            throw new IllegalArgumentException("avatar");
        }
        if (!this.keyBlob.equals(value)) {
            this.keyBlob = value;
            // A new avatar also clears the flag that setEnabled controls.
            this.autoLogin = false;
            this.dirty = true;
        }
    }

    public void setPasswordHash(String value) {
        // Only hashes are stored and compared, so setting the same text twice leaves the dirty
        // flag alone.
        value = StringUtils.hash(value);
        // SHA-1 of the empty string means no value
        if (value.equals("DA39A3EE5E6B4B0D3255BFEF95601890AFD80709")) {
            value = "";
        }
        if (!value.equals(this.statusText)) {
            this.statusText = value;
            this.dirty = true;
        }
    }

    public void setDigest(String value) {
        // Hashes the input the same way as setPasswordHash, but never maps the result to an empty
        // string.
        value = StringUtils.hash(value);
        if (!value.equals(this.resource)) {
            this.resource = value;
            this.dirty = true;
        }
    }

    public void setEnabled(boolean value) {
        if (this.autoLogin != value) {
            this.autoLogin = value;
            this.dirty = true;
        }
    }

    public void setNickname(String value) {
        if (value == null) {
            throw new IllegalArgumentException("nickname is required");
        }
        if (!value.equals(this.displayName)) {
            this.displayName = value;
            // Like setAvatar, a changed nickname also clears the setEnabled flag.
            this.autoLogin = false;
            this.dirty = true;
        }
    }

    public void setTrafficLogger(ByteCounter value) {
        // A logger can be attached only once; saveSession attaches one only when none exists.
        if (this.trafficStats != null) {
            throw new IllegalArgumentException("instance already has a traffic logger");
        }
        this.trafficStats = value;
        this.dirty = true;
    }

    public void setAvailability(Packet.Availability value) {
        if (value == null) {
            throw new IllegalArgumentException("availability is required");
        }
        // Compares against and edits the statusInfo object in place rather than replacing it.
        if (!value.equals(this.statusInfo.getAvailability())) {
            this.statusInfo.setAvailability(value);
            this.dirty = true;
        }
    }

    public void setStatusMessage(String value) {
        if (value == null) {
            throw new IllegalArgumentException("status is required");
        }
        if (!value.equals(this.statusInfo.getStatusMessage())) {
            this.statusInfo.setStatusMessage(value);
            this.dirty = true;
        }
    }

    private void appendDomainToUsername() {
        if (StringUtils.isEmpty(this.username) || StringUtils.isEmpty(this.server)) {
            return;
        }
        // Character code 64 is '@'.
        int atIndex = this.username.indexOf(64);
        if (atIndex == -1) {
            if (this.server.toLowerCase().equals("chat.vendor.example")) {
                this.username = this.username + "@vendor.example";
            } else {
                this.username = this.username + '@' + this.server;
            }
            return;
        }
        if (atIndex == this.username.length() - 1) {
            if (this.server.toLowerCase().equals("chat.vendor.example")) {
                this.username = this.username + "vendor.example";
            } else {
                this.username = this.username + this.server;
            }
        }
    }

    public void setCreatedTime(long value) {
        if (this.createdTime != value) {
            this.createdTime = value;
            this.dirty = true;
        }
    }

    public void setResource(String value) {
        // Null becomes an empty string here, as in setAlias and setDisplayName, so these setters
        // never store null.
        if (value == null) {
            value = "";
        }
        if (!this.platform.equals(value)) {
            this.platform = value;
            this.dirty = true;
        }
    }

    public void setAlias(String value) {
        if (value == null) {
            value = "";
        }
        if (!this.deviceName.equals(value)) {
            this.deviceName = value;
            this.dirty = true;
        }
    }

    public void setDisplayName(String value) {
        if (value == null) {
            value = "";
        }
        if (!this.clientId.equals(value)) {
            this.clientId = value;
            this.dirty = true;
        }
    }

    public void setPriority(int value) {
        if (this.connectTimeout != value) {
            this.connectTimeout = value;
            this.dirty = true;
        }
    }

    /**
     * Tags stay unique; adding one that is already present changes nothing and leaves the dirty
     * flag as it is.
     */
    public void addTag(String tag) {
        if (!this.extras.contains(tag)) {
            this.extras.add(tag);
            this.dirty = true;
        }
    }

    /**
     * Doesn't set dirty, so a change made only here is skipped by saveSession's early return.
     */
    public void setLastSyncTime(long value) {
        this.lastUsed = value;
    }
}
