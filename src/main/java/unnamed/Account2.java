package unnamed;

import app.services.ImageUtilProvider;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import logging.ByteCounter;
import net.jalvovia.ByteCountListener;
import sasl.ContentType;
import sasl.Transports;
import app.xmpp.Packet;
import util.StringUtils;

public class Account2 extends Element2 {
    protected String server = "";
    protected String proxyHost = "";
    protected String username = "";
    protected String password = "";
    protected String accountName = "";
    protected String secondaryName = "";
    protected BotAvatar keyBlob = BotAvatar.empty();
    protected String statusText = "";
    protected String displayName = "";
    protected String clientId;
    protected String resource = "";
    protected String platform = "";
    protected String deviceName = "";
    protected List<String> extras = new ArrayList<String>();
    protected Packet statusInfo;
    @Deprecated
    protected boolean useLegacyAuth = true;
    protected boolean requiresAuth;
    protected boolean sendsPresence;
    protected boolean useCompression;
    protected boolean saveEnabled = true;
    protected boolean autoLogin = true;
    protected int port;
    protected int phoneCode = 0;
    protected int connectTimeout;
    protected Transports.TransportType presence = Transports.TransportType.TCP;
    protected boolean enabled = true;
    protected boolean autoConnect;
    protected boolean active = true;
    protected boolean usesSsl;
    protected boolean forceSecure;
    protected boolean trusted;
    protected int statusCode = 0;
    protected int accountCapabilitiesType = 0;
    protected int accountKey;
    protected long createdTime;
    protected long lastUsed;
    protected int sequenceNo;
    protected ByteCounter trafficStats = null;

    public Account2() {
        if (AppConfig.verboseLogging)
            this.createdTime = AppConfig.lastSyncTime;
        else {
            this.createdTime = -1L;
        }
        this.clientId = generateClientId();
        this.statusInfo = Packet.create(Packet.Kind.DEFAULT);
        this.statusInfo.setAvailability(Packet.Availability.ONLINE);
        this.statusInfo.setStatusMessage("");
        this.lastUsed = 0L;
    }

    protected Account2(Account2 other) {
        copyFields(other, this);
    }

    public int getAccountKey() {
        return this.accountKey;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public String getServer() {
        return this.server;
    }

    public int getPort() {
        return this.port;
    }

    public boolean isSslEnabled() {
        return this.usesSsl;
    }

    public String getUsername() {
        return this.username;
    }

    public boolean isForceSecure() {
        return this.forceSecure;
    }

    public boolean isTrusted() {
        return this.trusted;
    }

    public String getLoginName() {
        if (getAccountType() == 1) {
            return this.username.substring(0, this.username.lastIndexOf("@"));
        }

        return this.username;
    }

    public String getEffectiveDisplayName() {
        if (StringUtils.isEmpty(this.displayName)) {
            return getBareUsername();
        }

        return this.displayName;
    }

    public String getBareUsername() {
        return this.username.substring(0, this.username.lastIndexOf("@"));
    }

    public int getPhoneCode() {
        return this.phoneCode;
    }

    public String getPassword() {
        return this.password;
    }

    public String getAccountName() {
        return this.accountName;
    }

    public boolean isRequiresAuth() {
        return this.requiresAuth;
    }

    public boolean isSaveEnabled() {
        return this.saveEnabled;
    }

    public int getConnectTimeout() {
        return this.connectTimeout;
    }

    public String getPlatform() {
        return this.platform;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public BotAvatar getKeyStore() {
        return this.keyBlob;
    }

    public String getStatusText() {
        if ((this.keyBlob == null) || (this.keyBlob.decodeImage() == null)) {
            return "";
        }

        return this.statusText;
    }

    public String getResource() {
        return this.resource;
    }

    public boolean isAutoLogin() {
        return this.autoLogin;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public Packet.Availability getStatusType() {
        return this.statusInfo.getAvailability();
    }

    public String getStatusMessage() {
        return this.statusInfo.getStatusMessage();
    }

    public String getEffectiveHost() {
        return StringUtils.isEmpty(this.proxyHost) ? this.server : this.proxyHost;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public boolean isActive() {
        return this.active;
    }

    public ByteCountListener getTrafficStats() {
        return this.trafficStats;
    }

    public boolean isAutoConnect() {
        return this.autoConnect;
    }

    // set by MutableAccount.setRememberPassword / setSendPresence (AccountFlow's two account switches)
    public boolean isAutoRenew() {
        return this.sendsPresence;
    }

    public boolean isNotifyOn() {
        return this.useCompression;
    }

    public long getCreatedTime() {
        return this.createdTime;
    }

    public String getClientId() {
        return this.clientId;
    }

    public int getAccountType() {
        int returnValue = 0;
        switch (this.accountCapabilitiesType) {
            case 3:
                returnValue = 1;
                break;
            case 1:
                returnValue = 3;
                break;
            case 2:
            default:
                throw new IllegalStateException("accountCapabilitiesType " + this.accountCapabilitiesType + " does not map to an AccountType");
        }
        return returnValue;
    }

    @Override
    protected void readPayload(DataInputStream input, short version) throws IOException {
        try {
            this.server = input.readUTF();
            this.port = input.readInt();
            this.usesSsl = input.readBoolean();
            this.username = input.readUTF().toLowerCase();
            this.password = input.readUTF();
            this.secondaryName = input.readUTF();
            this.accountName = input.readUTF();

            if (version < 4020) {
                // Fields of older store versions that are no longer used
                input.readByte();
                input.readBoolean();
                input.readByte();
                input.readUTF();
                input.readShort();
                input.readUTF();
                input.readUTF();

                int keyLength = input.readInt();
                byte[] keyData = new byte[keyLength];
                input.read(keyData);
                if (keyData.length > 0) {
                    this.keyBlob = new BotAvatar(keyData, ContentType.IMAGE_PNG);
                }
            }
            this.autoLogin = input.readBoolean();
            this.displayName = input.readUTF();

            this.useLegacyAuth = input.readBoolean();
            this.requiresAuth = input.readBoolean();
            this.sendsPresence = input.readBoolean();
            this.useCompression = input.readBoolean();
            this.saveEnabled = input.readBoolean();
            if (version < 4020) {
                input.readBoolean();
            }
            this.connectTimeout = input.readInt();
            this.accountCapabilitiesType = input.readInt();
            this.presence = Transports.TransportType.fromName(input.readUTF());
            this.enabled = input.readBoolean();
            this.statusInfo = Packet.create(Packet.Kind.DEFAULT);
            this.statusInfo.setAvailability(Packet.Availability.fromName(input.readUTF()));
            this.statusInfo.setStatusMessage(input.readUTF());
            this.proxyHost = input.readUTF();
            long receivedBytes = input.readLong();
            long sentBytes = input.readLong();
            long maxBytes = input.readLong();
            this.trafficStats = new ByteCounter(this.accountName, receivedBytes, sentBytes, maxBytes);
            this.autoConnect = input.readBoolean();
            this.accountKey = input.readInt();

            if (this.accountCapabilitiesType == 3) {
                this.port = 5222;
                this.proxyHost = MutableAccount.defaultProxy;
                this.server = MutableAccount.defaultServer;
                this.usesSsl = true;
                this.requiresAuth = true;
            }

            if (version < 4020) {
                this.presence = Transports.TransportType.TCP;
                return;
            }

            int avatarLength = input.readInt();
            byte[] avatarData = new byte[avatarLength];
            if (avatarData.length > 0) {
                input.read(avatarData);
                this.keyBlob = new BotAvatar(avatarData, ContentType.IMAGE_PNG);
            }
            else {
                this.keyBlob = new BotAvatar();
            }

            if (version < 4038) {
                return;
            }

            this.statusText = input.readUTF();

            if (version < 4041) {
                if (this.accountCapabilitiesType == 3) {
                    if (this.username.startsWith("44"))
                        this.phoneCode = 44;
                    else if (this.username.startsWith("1")) {
                        this.phoneCode = 1;
                    }
                    else {
                        this.phoneCode = 62;
                    }
                }

                return;
            }

            this.phoneCode = input.readInt();

            if (version < 5401) {
                return;
            }

            this.createdTime = input.readLong();

            if (version < 5409) {
                return;
            }
            this.clientId = input.readUTF();

            if (version < 5523) {
                return;
            }
            this.resource = input.readUTF();
            this.platform = input.readUTF();
            this.deviceName = input.readUTF();

            if (version < 6102) {
                if (getAccountType() == 1) {
                    this.forceSecure = true;
                }
                return;
            }
            if (version < 6103) {
                this.usesSsl = input.readBoolean();
                this.forceSecure = input.readBoolean();
                if (getAccountType() == 1) {
                    this.forceSecure = true;
                }
            } else {
                this.forceSecure = input.readBoolean();
            }
            this.trusted = input.readBoolean();

            if (version < 6216) return;
            int extrasLen = input.readInt();
            this.extras = new ArrayList<String>();
            for (int i = 0; i < extrasLen; i++) {
                extras.add(input.readUTF());
            }

            if (version < 6308) return;
            this.lastUsed = input.readLong();

            if (version < 6327) {
                this.sequenceNo = AvatarLoader.avatarQuality;
                return;
            }

            this.sequenceNo = input.readInt();

            if (version < 6524) {
                this.extras = new ArrayList<String>();
                return;
            }

        } catch (Throwable t) {
            String errMessage = "Couldn't upgrade account version: " + version + ", to: " + this.getSerializeVersion();
            Log2.error(errMessage, t);
            if ((t instanceof IOException)) {
                throw ((IOException) t);
            }
            throw new IOException(errMessage);
        }
    }

    @Override
    public void writeTo(DataOutputStream output) throws IOException {
        super.writeTo(output);
        output.writeUTF(this.server);
        output.writeInt(this.port);
        output.writeBoolean(this.usesSsl);
        output.writeUTF(this.username);
        output.writeUTF(this.password);
        output.writeUTF(this.secondaryName);
        output.writeUTF(this.accountName);
        output.writeBoolean(this.autoLogin);
        output.writeUTF(this.displayName);

        output.writeBoolean(this.useLegacyAuth);
        output.writeBoolean(this.requiresAuth);
        output.writeBoolean(this.sendsPresence);
        output.writeBoolean(this.useCompression);
        output.writeBoolean(this.saveEnabled);
        output.writeInt(this.connectTimeout);
        output.writeInt(this.accountCapabilitiesType);
        output.writeUTF(this.presence.toString());
        output.writeBoolean(this.enabled);
        output.writeUTF(this.statusInfo.getAvailability().toString());
        output.writeUTF(this.statusInfo.getStatusMessage());
        output.writeUTF(this.proxyHost);
        output.writeLong(this.trafficStats.getReceived());
        output.writeLong(this.trafficStats.getSent());
        output.writeLong(this.trafficStats.getLimit());
        output.writeBoolean(this.autoConnect);
        output.writeInt(this.accountKey);

        byte[] blobBytes = new byte[0];

        if ((this.keyBlob != null) && (this.keyBlob.decodeImage() != null)) {
            blobBytes = ImageUtilProvider.get().encodeImage(this.keyBlob.decodeImage());
        }

        output.writeInt(blobBytes.length);
        output.write(blobBytes);

        output.writeUTF(this.statusText);
        output.writeInt(this.phoneCode);

        output.writeLong(this.createdTime);
        output.writeUTF(this.clientId);
        output.writeUTF(this.resource);
        output.writeUTF(this.platform);
        output.writeUTF(this.deviceName);
        output.writeBoolean(this.forceSecure);
        output.writeBoolean(this.trusted);
        output.writeInt(this.extras.size());
        for (int i = 0; i < extras.size(); i++)
            output.writeUTF(extras.get(i));
        output.writeLong(this.lastUsed);
        output.writeInt(this.sequenceNo);
    }

    @Override
    public String toString() {
        return new StringBuffer().append("Proxy: ").append(this.proxyHost).append(" Server: ").append(this.server).append(" Port: ").append(this.port).append(" Use SSl: ").append(this.usesSsl).append(" Username: ").append(this.username).append(" Account name: ").append(this.accountName).toString();
    }

    @Override
    public Object clone() {
        Account2 newAccount = new Account2();

        copyFields(this, newAccount);

        return newAccount;
    }

    protected void copyFields(Account2 source, Account2 dest) {
        dest.accountCapabilitiesType = source.accountCapabilitiesType;
        dest.accountKey = source.accountKey;
        dest.accountName = source.accountName;
        dest.secondaryName = source.secondaryName;
        dest.active = source.active;
        dest.statusCode = source.statusCode;
        dest.keyBlob = ((BotAvatar) source.keyBlob.clone());
        dest.autoLogin = source.autoLogin;
        dest.statusText = source.statusText;
        dest.presence = source.presence;
        dest.phoneCode = source.phoneCode;
        dest.autoConnect = source.autoConnect;
        dest.enabled = source.enabled;
        dest.password = source.password;
        dest.port = source.port;
        dest.statusInfo = source.statusInfo.copy();
        dest.proxyHost = source.proxyHost;
        dest.connectTimeout = source.connectTimeout;
        dest.saveEnabled = source.saveEnabled;
        dest.server = source.server;
        dest.sendsPresence = source.sendsPresence;
        dest.useCompression = source.useCompression;
        dest.requiresAuth = source.requiresAuth;
        dest.username = source.username;
        dest.displayName = source.displayName;
        dest.trafficStats = source.trafficStats;
        dest.useLegacyAuth = source.useLegacyAuth;
        dest.usesSsl = source.usesSsl;
        dest.forceSecure = source.forceSecure;
        dest.trusted = source.trusted;
        dest.createdTime = source.createdTime;
        dest.clientId = source.clientId;
        dest.resource = source.resource;
        dest.platform = source.platform;
        dest.deviceName = source.deviceName;
        dest.extras = source.extras;
        dest.lastUsed = source.lastUsed;
        dest.sequenceNo = source.sequenceNo;
    }

    @Override
    public int hashCode() {
        return this.accountKey;
    }

    @Override
    public boolean equals(Object other) {
        if ((other == null) || (!(other instanceof Account2))) {
            return false;
        }

        return ((Account2) other).accountKey == this.accountKey;
    }

    private String generateClientId() {
        Random rndGenerator = new Random();
        int number = rndGenerator.nextInt(1000000);

        return AppConfig.productName + "-" + "Android" + "-" + StringUtils.padLeft(String.valueOf(number), '0', 6);
    }

    public Packet getStatusInfo() {
        return this.statusInfo;
    }

    public List<String> getExtras() {
        return extras;
    }

    public long getLastUsed() {
        return lastUsed;
    }
}
