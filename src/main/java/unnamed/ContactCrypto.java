/*
 * Holds per-contact Diffie-Hellman session state: local key pairs and remote public values indexed
 * by key number, per-key message counters, fingerprint verification and several byte and number
 * fields exposed through the session interface. Retiring a local pair or a remote value runs
 * addDerivedKey against every entry on the other side. Each such result stays in derivedKeys until
 * getSignedBytes drains it. State is saved either by toBytes and fromBytes or by writeTo and
 * readPayload, which share one field order; readPayload also gates its trailing fields on the
 * stream version.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.agreement.DHBasicAgreement;
import org.spongycastle.crypto.params.DHParameters;
import org.spongycastle.crypto.params.DHPrivateKeyParameters;
import org.spongycastle.crypto.params.DHPublicKeyParameters;

import otr.OtrDataOutput;
import otr.OtrHashes;
import otr.OtrSession;
import otr.OtrSessionKeys;
import otr.ProviderKeyCodec;
import util.StringUtils;

public class ContactCrypto extends Element2 implements OtrSession, Externalizable, Serializable {
    /**
     * Each instance creates its own generator, which callers obtain through getRandom.
     */
    private SecureRandom random = new SecureRandom();
    private BigInteger baseValue;
    private byte[] sendChainKey;
    private byte[] receiveChainKey;
    private byte[] rootKey;
    private DSAPublicKey contactPublicKey;
    private int counter;
    private int epoch;
    private boolean sendEnabled = true;
    private boolean receiveEnabled = true;
    private boolean sessionActive = true;
    /**
     * Empty-string defaults let a fresh instance be encoded with writeUTF, which cannot write
     * null.
     */
    private String label = "";
    private String fingerprint = "";
    private String alias = "";
    private boolean fingerprintVerified = false;
    /**
     * Transient, so default Java serialization skips it, but toBytes and writeTo both write every
     * pair explicitly.
     */
    private transient Map<Integer, AsymmetricCipherKeyPair> keyPairs = new HashMap<Integer, AsymmetricCipherKeyPair>();
    /**
     * Remote public values keyed by key index; an entry removed from here first yields derived
     * keys against every local pair.
     */
    private Map<Integer, BigInteger> publicValues = new HashMap<Integer, BigInteger>();
    /**
     * Both counter maps use the text keyIndex:counterIndex as key, e.g. key index 3 and counter
     * index 1 give "3:1".
     */
    private Map<String, Long> sendCounters = new HashMap<String, Long>();
    private Map<String, Long> receiveCounters = new HashMap<String, Long>();
    /**
     * Collects derived key bytes from retired keys until getSignedBytes returns and empties it.
     */
    private List<byte[]> derivedKeys = new ArrayList<byte[]>();
    /**
     * keySize and ratchetStep have no writer in this class, so getTimeout returns 256 and
     * getSessionType returns 0 for every instance.
     */
    private int keySize = 256;
    private int ratchetStep = 0;
    /**
     * Copied from AppConfig.clearOnExit when the instance is created and returned by isTrusted.
     */
    private boolean secure = AppConfig.clearOnExit;

    @Override
    public void sendMessage(String fingerprint, String alias) {
        this.fingerprint = fingerprint;
        this.alias = alias;
        // Storing a fingerprint resets verification, so a newly stored value must be confirmed
        // through verifyFingerprint.
        this.fingerprintVerified = false;
    }

    public void verifyFingerprint(String fingerprint) {
        // Only an exact match with the stored fingerprint marks it verified; a mismatch leaves the
        // flag as it was, and the argument must not be null.
        if (fingerprint.equals(this.fingerprint)) {
            fingerprintVerified = true;
        }
    }

    public void clearFingerprint(String fingerprint) {
        // Clearing requires the same fingerprint, so a call with a different value leaves the
        // stored one and its flag in place.
        if (fingerprint.equals(this.fingerprint)) {
            fingerprintVerified = false;
            this.fingerprint = "";
        }
    }

    @Override
    public String getAccountName() {
        return alias;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {

    }

    @Override
    public boolean isVerified() {
        return fingerprintVerified;
    }

    @Override
    public boolean isTrusted() {
        return secure;
    }

    @Override
    public int getSessionType() {
        return ratchetStep;
    }

    @Override
    public int getTimeout() {
        return keySize;
    }

    @Override
    public boolean isSigningEnabled() {
        return sendEnabled;
    }

    @Override
    public boolean isEncryptionEnabled() {
        return receiveEnabled;
    }

    @Override
    public boolean isDataSent() {
        return sessionActive;
    }

    @Override
    public SecureRandom getRandom() {
        return random;
    }

    @Override
    public void setLocalSignature(byte[] bytes) {
        // The same field backs getPublicKeyBytes, so that getter returns whatever is stored here.
        sendChainKey = bytes;
    }

    @Override
    public byte[] getPublicKeyBytes() {
        return sendChainKey;
    }

    @Override
    public String getEncodedMessage() {
        return label;
    }

    @Override
    public void setMessageText(String text) {
        // getEncodedMessage returns this same label field.
        label = text;
    }

    @Override
    public int getKeyIndex() {
        return counter;
    }

    @Override
    public void setInstanceTag(int keyIndex) {
        // getKeyIndex reads back the value stored here.
        counter = keyIndex;
    }

    @Override
    public int getInstanceTag() {
        return epoch;
    }

    @Override
    public void setProtocolState(int protocol) {
        // getInstanceTag returns this epoch, which setRemoteDhValue also moves on a reset.
        epoch = protocol;
    }

    @Override
    public BigInteger getDhSecret(int keyIndex) {
        // Returns the stored remote value for the index, or null when none is stored.
        return publicValues.get(keyIndex);
    }

    @Override
    public void setDhValue(BigInteger bigInteger, int keyIndex) {
        // Storing value index k retires the value at k - 2: for k = 5, entry 3 is removed and
        // combined with every local key pair before the new value goes in. A missing entry gives
        // null and derives nothing.
        BigInteger oldValue = publicValues.remove(keyIndex - 2);
        storeSharedSecretForAll(oldValue);
        publicValues.put(keyIndex, bigInteger);
    }

    @Override
    public KeyPair getSigningKeyPair() {
        try {
            // Returns null when the application key pair cannot be produced, so callers must
            // handle a missing signing pair.
            return AppConfig.getInstance().getKeyPair();
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    @Override
    public void setRemotePublicKey(DSAPublicKey dsaPublicKey) {
        contactPublicKey = dsaPublicKey;
    }

    /**
     * Re-encodes the contact's DSA key from its X.509 bytes through the codec with provider name
     * SC; setRemotePublicKey must have stored a key first.
     */
    public byte[] getContactKeyBytes() throws GeneralSecurityException {
        ProviderKeyCodec codec = new ProviderKeyCodec("SC");
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(contactPublicKey.getEncoded());
        return codec.encodePublicSpec(keySpec);
    }

    @Override
    public byte[] getLocalDhBytes() {
        return receiveChainKey;
    }

    @Override
    public void setRemoteSignature(byte[] bytes) {
        // getLocalDhBytes returns this same field.
        receiveChainKey = bytes;
    }

    @Override
    public byte[] getLocalMacBytes() {
        return rootKey;
    }

    @Override
    public void setRemoteMac(byte[] bytes) {
        // getLocalMacBytes returns this same field.
        rootKey = bytes;
    }

    @Override
    public BigInteger getDhPublicValue() {
        return baseValue;
    }

    @Override
    public void setSharedSecret(BigInteger bigInteger) {
        // getDhPublicValue returns the value stored here.
        baseValue = bigInteger;
    }

    @Override
    public void setRemoteDhValue(BigInteger bigInteger, int protocol) {
        // State is kept only when the value arrives again for the current epoch or the one before
        // and equals the stored entry. Any other case (another index, no stored entry, or a
        // changed value) retires every stored value, wipes both counter maps and restarts with
        // this value as the new epoch. Example: epoch 4 with entry 4 equal to the input changes
        // nothing, while index 6 resets and sets epoch to 6.
        if ((protocol != epoch && protocol != epoch - 1) || publicValues.get(protocol) == null || !bigInteger.equals(publicValues.get(protocol))) {
            for (BigInteger remoteValue : publicValues.values()) {
                storeSharedSecretForAll(remoteValue);
            }

            // Clearing must follow the loop, which reads the values that are about to be
            // discarded; local key pairs are kept.
            publicValues.clear();
            receiveCounters.clear();
            sendCounters.clear();
            epoch = protocol;
            publicValues.put(protocol, bigInteger);
        }
    }

    @Override
    public long getCounter(int keyIndex, int counterIndex) {
        // Absent entries read as 0, so a new key and counter index pair starts from zero.
        long result = 0;
        String key = String.valueOf(keyIndex) + ":" + String.valueOf(counterIndex);
        Long value = sendCounters.get(key);
        if (value != null) {
            result = value;
        }

        return result;
    }

    @Override
    public void setCounterEntry(int keyIndex, int counterIndex, long value) {
        String key = String.valueOf(keyIndex) + ":" + String.valueOf(counterIndex);
        // Overwrites any earlier value for the same key; entries live until setDhKeyPair(null,
        // index) or a reset in setRemoteDhValue removes them.
        sendCounters.put(key, value);
    }

    @Override
    public long getRecvCounter(int keyIndex, int counterIndex) {
        long result = 0;
        String key = String.valueOf(keyIndex) + ":" + String.valueOf(counterIndex);
        Long value = receiveCounters.get(key);
        if (value != null) {
            result = value;
        }
        return result;
    }

    @Override
    public void setRecvCounterEntry(int keyIndex, int counterIndex, long value) {
        String key = String.valueOf(keyIndex) + ":" + String.valueOf(counterIndex);
        receiveCounters.put(key, value);
    }

    @Override
    public byte[][] getSignedBytes() {
        // Copies the references into an array and then empties the list, so each derived key is
        // returned by one call only; an empty list gives an empty array.
        byte[][] returnValue = new byte[derivedKeys.size()][];
        for (int i = 0; i < derivedKeys.size(); i++) {
            returnValue[i] = derivedKeys.get(i);
        }

        derivedKeys.clear();
        return returnValue;
    }

    @Override
    public AsymmetricCipherKeyPair getDhKeyPair(int keyIndex) {
        // Null when no pair is stored for the index.
        return keyPairs.get(keyIndex);
    }

    @Override
    public void setDhKeyPair(AsymmetricCipherKeyPair keyPair, int keyIndex) {
        // A null pair drops key index keyIndex: the old pair is combined with every stored remote
        // value, then every counter whose key starts with keyIndex followed by a colon is removed.
        if (keyPair == null) {
            AsymmetricCipherKeyPair oldValue = keyPairs.remove(keyIndex);
            storeKeyPairForAll(oldValue);
            // The trailing colon keeps index 1 from matching counters of index 11, since "11:0"
            // does not start with "1:".
            String prefix = keyIndex + ":";
            // Keys are collected first and removed afterwards, because removing from a HashMap
            // while iterating its key set would throw ConcurrentModificationException.
            List<String> keysToRemove = new ArrayList<String>();

            for (String counterKey : receiveCounters.keySet()) {
                if (counterKey.startsWith(prefix)) {
                    keysToRemove.add(counterKey);
                }
            }

            for (String k : keysToRemove) {
                receiveCounters.remove(k);
            }

            keysToRemove.clear();
            for (String counterKey : sendCounters.keySet()) {
                if (counterKey.startsWith(prefix)) {
                    keysToRemove.add(counterKey);
                }
            }

            for (String s : keysToRemove) {
                sendCounters.remove(s);
            }
        } else {
            keyPairs.put(keyIndex, keyPair);
        }
    }

    private void storeKeyPairForAll(AsymmetricCipherKeyPair keyPair) {
        // A missing pair, e.g. one never stored under that index, derives nothing.
        if (keyPair == null) return;
        for (BigInteger s : this.publicValues.values()) {
            addDerivedKey(keyPair, s);
        }
    }

    private void storeSharedSecretForAll(BigInteger sharedSecret) {
        if (sharedSecret == null) return;
        for (AsymmetricCipherKeyPair p : this.keyPairs.values()) {
            addDerivedKey(p, sharedSecret);
        }
    }

    /**
     * Computes the Diffie-Hellman agreement between the local private key and the given value
     * under the fixed modulus and generator from OtrSessionKeys. The result is hashed with a
     * one-byte tag and the first 16 bytes are kept. Their SHA-1 digest is appended to derivedKeys.
     * The sharedSecret argument serves here as the other side's public value.
     */
    void addDerivedKey(AsymmetricCipherKeyPair keyPair, BigInteger sharedSecret) {
        DHParameters parameters = new DHParameters(OtrSessionKeys.dhModulus, OtrSessionKeys.dhGenerator);
        DHPublicKeyParameters publicKeyParameters = new DHPublicKeyParameters(sharedSecret, parameters);
        DHBasicAgreement agreement = new DHBasicAgreement();
        agreement.init(keyPair.getPrivate());
        BigInteger secretResult = agreement.calculateAgreement(publicKeyParameters);
        // The tag is 2 when the local public Y is larger than the given value and 1 otherwise:
        // local Y 9 against 7 gives 2, against 12 or 9 gives 1.
        int index = ((DHPublicKeyParameters) keyPair.getPublic()).getY().compareTo(sharedSecret) > 0 ? 2 : 1;

        try {
            MessageDigest digester = MessageDigest.getInstance("SHA-1");
            // Only the first 16 of SHA-1's 20 bytes are kept before the second digest, so each
            // stored key is 20 bytes long.
            byte[] hashedSharedSecret = new byte[16];
            System.arraycopy(this.hashSharedSecret(secretResult, (byte) index), 0, hashedSharedSecret, 0, 16);
            byte[] derivedKey = digester.digest(hashedSharedSecret);
            this.derivedKeys.add(derivedKey);
        } catch (Exception e) {
            return;
        }
    }

    private byte[] hashSharedSecret(BigInteger sharedSecret, byte secId) throws GeneralSecurityException, IOException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // The digest input is the tag byte followed by the number as encoded by
        // OtrDataOutput.writeBigInteger.
        bout.write(secId);
        OtrDataOutput.writeBigInteger(sharedSecret, bout);
        return md.digest(bout.toByteArray());
    }

    /**
     * Encodes the full state in the order fromBytes reads it back: label, base value, the three
     * byte fields, contact key, counter, epoch, key pairs, public values, derived keys, send
     * counters, receive counters, alias, fingerprint and the verified flag. A null byte field or
     * number is written as length -1.
     */
    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dataout = null;

        byte[] result;
        try {
            dataout = new DataOutputStream(bout);
            dataout.writeUTF(label);
            writeBigInteger(baseValue, dataout);
            writeBytes(sendChainKey, dataout);
            writeBytes(receiveChainKey, dataout);
            writeBytes(rootKey, dataout);
            writeBytes(contactPublicKey != null ? contactPublicKey.getEncoded() : null, dataout);
            dataout.writeInt(counter);
            dataout.writeInt(epoch);
            // Each collection is written as a count followed by its entries, and the reader relies
            // on that count to know how many entries follow.
            dataout.writeInt(keyPairs.size());

            Map.Entry entry;
            // The update clause writes each pair after its index, so every entry is the index
            // followed by p, q, g, x and y.
            for (Iterator iterator = keyPairs.entrySet().iterator(); iterator.hasNext(); writeKeyPair((AsymmetricCipherKeyPair) entry.getValue(), dataout)) {
                entry = (Map.Entry) iterator.next();
                dataout.writeInt((Integer) entry.getKey());
            }

            dataout.writeInt(publicValues.size());
            for (Object o : publicValues.entrySet()) {
                entry = (Map.Entry) o;
                dataout.writeInt((Integer) entry.getKey());
                writeBigInteger((BigInteger) entry.getValue(), dataout);
            }

            dataout.writeInt(derivedKeys.size());
            for (byte[] key : derivedKeys) {
                writeBytes(key, dataout);
            }

            dataout.writeInt(sendCounters.size());

            for (Object o : sendCounters.entrySet()) {
                entry = (Map.Entry) o;
                dataout.writeUTF((String) entry.getKey());
                dataout.writeLong((Long) entry.getValue());
            }

            dataout.writeInt(receiveCounters.size());

            for (Object o : receiveCounters.entrySet()) {
                entry = (Map.Entry) o;
                dataout.writeUTF((String) entry.getKey());
                dataout.writeLong((Long) entry.getValue());
            }

            dataout.writeUTF(alias);
            // a call's OTR host sends nothing: its resend template is null
            dataout.writeUTF(fingerprint == null ? "" : fingerprint);
            dataout.writeBoolean(fingerprintVerified);
            result = bout.toByteArray();
        } finally {
            if (dataout != null) {
                dataout.close();
            }

            bout.close();
        }

        return result;
    }

    /**
     * Reverses toBytes field by field, so a change to either method's order must be mirrored in
     * the other. Fresh HashMap and ArrayList instances replace the old collections rather than
     * merging into them.
     */
    public void fromBytes(byte[] bytes) throws IOException {
        ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
        DataInputStream datain = null;

        try {
            datain = new DataInputStream(bin);
            label = datain.readUTF();
            baseValue = readBigInteger(datain);
            sendChainKey = readBytes(datain);
            receiveChainKey = readBytes(datain);
            rootKey = readBytes(datain);
            byte[] keyBytes = readBytes(datain);
            // A key that fails to decode is logged and rethrown as IOException, by which point the
            // fields before it have already been overwritten.
            if (keyBytes != null) {
                try {
                    ProviderKeyCodec codec = new ProviderKeyCodec("SC");
                    contactPublicKey = codec.decodePublicKey(keyBytes);
                } catch (GeneralSecurityException e) {
                    Log2.error("Failed to deserialize contact's public key", e);
                    throw new IOException(e.getMessage());
                }
            } else {
                contactPublicKey = null;
            }

            counter = datain.readInt();
            epoch = datain.readInt();
            int keyPairsCount = datain.readInt();
            keyPairs = new HashMap<Integer, AsymmetricCipherKeyPair>();

            Integer key;
            AsymmetricCipherKeyPair keyPair;
            for (int i = 0; i < keyPairsCount; i++) {
                key = datain.readInt();
                keyPair = readKeyPair(datain);
                keyPairs.put(key, keyPair);
            }

            int publicValueCount = datain.readInt();
            publicValues = new HashMap<Integer, BigInteger>();

            BigInteger value;
            for (int i = 0; i < publicValueCount; i++) {
                key = datain.readInt();
                value = readBigInteger(datain);
                publicValues.put(key, value);
            }

            int derivedKeysCount = datain.readInt();
            derivedKeys = new ArrayList<byte[]>();

            for (int i = 0; i < derivedKeysCount; i++) {
                derivedKeys.add(readBytes(datain));
            }

            int sendCountersCount = datain.readInt();
            sendCounters = new HashMap<String, Long>();

            String longKey;
            Long longValue;
            for (int i = 0; i < sendCountersCount; i++) {
                longKey = datain.readUTF();
                longValue = datain.readLong();
                sendCounters.put(longKey, longValue);
            }

            int receiveCountersCount = datain.readInt();
            receiveCounters = new HashMap<String, Long>();

            for (int i = 0; i < receiveCountersCount; i++) {
                longKey = datain.readUTF();
                longValue = datain.readLong();
                receiveCounters.put(longKey, longValue);
            }

            alias = "";
            fingerprint = "";
            fingerprintVerified = false;
            alias = datain.readUTF();
            fingerprint = datain.readUTF();
            fingerprintVerified = datain.readBoolean();
        } finally {
            bin.close();
            if (datain != null) {
                datain.close();
            }
        }

    }

    private BigInteger readBigInteger(DataInputStream din) throws IOException {
        byte[] bytes = readBytes(din);
        return bytes == null ? null : OtrHashes.bigIntegerFromBytes(bytes);
    }

    private void writeBigInteger(BigInteger bigInteger, DataOutputStream dout) throws IOException {
        if (bigInteger == null) {
            writeBytes((byte[]) null, dout);
        } else {
            // toByteArray gives a variable-length two's-complement form, so the length prefix is
            // what lets the reader find the end.
            byte[] bytes = bigInteger.toByteArray();
            dout.writeInt(bytes.length);
            dout.write(bytes);
        }
    }

    private byte[] readBytes(DataInputStream din) throws IOException {
        int length = din.readInt();
        // A negative length marks null, matching the -1 that writeBytes writes; a length of zero
        // gives an empty array.
        if (length < 0) {
            return null;
        } else {
            byte[] buffer = new byte[length];
            din.read(buffer);
            return buffer;
        }
    }

    private void writeBytes(byte[] bytes, DataOutputStream dataout) throws IOException {
        if (bytes == null) {
            dataout.writeInt(-1);
        } else {
            dataout.writeInt(bytes.length);
            dataout.write(bytes);
        }
    }

    private AsymmetricCipherKeyPair readKeyPair(DataInputStream din) throws IOException {
        BigInteger p = readBigInteger(din);
        BigInteger q = readBigInteger(din);
        BigInteger g = readBigInteger(din);
        BigInteger x = readBigInteger(din);
        BigInteger y = readBigInteger(din);
        // DHParameters takes p, g, q in that order, so the stored p, q, g sequence is rearranged
        // here.
        DHParameters parameters = new DHParameters(p, g, q);
        DHPublicKeyParameters publicKey = new DHPublicKeyParameters(y, parameters);
        DHPrivateKeyParameters privateKey = new DHPrivateKeyParameters(x, parameters);
        return new AsymmetricCipherKeyPair(publicKey, privateKey);
    }

    private void writeKeyPair(AsymmetricCipherKeyPair keyPair, DataOutputStream dataOutputStream) throws IOException {
        // The casts expect Diffie-Hellman parameter objects; any other key type throws
        // ClassCastException.
        DHPublicKeyParameters publicKey = (DHPublicKeyParameters) keyPair.getPublic();
        DHPrivateKeyParameters privateKey = (DHPrivateKeyParameters) keyPair.getPrivate();
        DHParameters parameters = publicKey.getParameters();
        writeBigInteger(parameters.getP(), dataOutputStream);
        writeBigInteger(parameters.getQ(), dataOutputStream);
        writeBigInteger(parameters.getG(), dataOutputStream);
        writeBigInteger(privateKey.getX(), dataOutputStream);
        writeBigInteger(publicKey.getY(), dataOutputStream);
    }

    /**
     * Reads the layout writeTo produces after the part the base class handles. Streams older than
     * version 5401 carry none of these fields, so the instance keeps its current values.
     */
    @Override
    protected void readPayload(DataInputStream din, short streamVersion) throws IOException {
        if (streamVersion >= 5401) {
            this.label = din.readUTF();
            this.baseValue = readBigInteger(din);
            sendChainKey = readBytes(din);
            receiveChainKey = readBytes(din);
            rootKey = readBytes(din);
            byte[] keyBytes = readBytes(din);
            if (keyBytes != null) {
                try {
                    ProviderKeyCodec codec = new ProviderKeyCodec("SC");
                    this.contactPublicKey = codec.decodePublicKey(keyBytes);
                } catch (GeneralSecurityException e) {
                    Log2.error("Failed to deserialize contact's public key", e);
                    throw new IOException(e.getMessage());
                }
            } else {
                this.contactPublicKey = null;
            }

            this.counter = din.readInt();
            this.epoch = din.readInt();
            int keyPairsCount = din.readInt();
            this.keyPairs = new HashMap<Integer, AsymmetricCipherKeyPair>();

            Integer key;
            AsymmetricCipherKeyPair keyPair;
            for (int i = 0; i < keyPairsCount; i++) {
                key = din.readInt();
                keyPair = readKeyPair(din);
                this.keyPairs.put(key, keyPair);
            }

            int publicValueCount = din.readInt();
            this.publicValues = new HashMap<Integer, BigInteger>();

            BigInteger value;
            for (int i = 0; i < publicValueCount; i++) {
                key = din.readInt();
                value = readBigInteger(din);
                this.publicValues.put(key, value);
            }

            int derivedKeysCount = din.readInt();
            this.derivedKeys = new ArrayList<byte[]>();

            for (int i = 0; i < derivedKeysCount; i++) {
                this.derivedKeys.add(readBytes(din));
            }

            int sendCountersCount = din.readInt();
            this.sendCounters = new HashMap<String, Long>();

            String longKey;
            Long longValue;
            for (int i = 0; i < sendCountersCount; i++) {
                longKey = din.readUTF();
                longValue = din.readLong();
                this.sendCounters.put(longKey, longValue);
            }

            int receiveCountersCount = din.readInt();
            this.receiveCounters = new HashMap<String, Long>();

            for (int i = 0; i < receiveCountersCount; i++) {
                longKey = din.readUTF();
                longValue = din.readLong();
                this.receiveCounters.put(longKey, longValue);
            }

            this.alias = "";
            this.fingerprint = "";
            this.fingerprintVerified = false;
            // Older stream versions lack the alias and fingerprint fields
            if (streamVersion >= 5505) {
                this.alias = din.readUTF();
                // From version 5514 the fingerprint and verified flag follow the alias; for
                // versions 5505 to 5513 the alias string is consumed from the stream and the field
                // is then set back to empty.
                if (streamVersion >= 5514) {
                    this.fingerprint = din.readUTF();
                    this.fingerprintVerified = din.readBoolean();
                } else {
                    this.alias = "";
                }
            }

        }
    }

    @Override
    public void writeTo(DataOutputStream dos) throws IOException {
        // Base-class data comes first, then the same field order as toBytes; every field is
        // written regardless of version.
        super.writeTo(dos);
        dos.writeUTF(this.label);
        this.writeBigInteger(this.baseValue, dos);
        writeBytes(this.sendChainKey, dos);
        writeBytes(this.receiveChainKey, dos);
        writeBytes(this.rootKey, dos);
        writeBytes(this.contactPublicKey != null ? this.contactPublicKey.getEncoded() : null, dos);
        dos.writeInt(this.counter);
        dos.writeInt(this.epoch);
        dos.writeInt(this.keyPairs.size());

        Iterator iterator;
        Map.Entry entry;
        for (iterator = this.keyPairs.entrySet().iterator(); iterator.hasNext(); this.writeKeyPair((AsymmetricCipherKeyPair) entry.getValue(), dos)) {
            entry = (Map.Entry) iterator.next();
            dos.writeInt((Integer) entry.getKey());
        }

        dos.writeInt(this.publicValues.size());

        // As with key pairs, the update clause writes each value after its index.
        for (iterator = this.publicValues.entrySet().iterator(); iterator.hasNext(); this.writeBigInteger((BigInteger) entry.getValue(), dos)) {
            entry = (Map.Entry) iterator.next();
            dos.writeInt((Integer) entry.getKey());
        }

        dos.writeInt(this.derivedKeys.size());
        iterator = this.derivedKeys.iterator();

        while (iterator.hasNext()) {
            byte[] key = (byte[]) iterator.next();
            writeBytes(key, dos);
        }

        dos.writeInt(this.sendCounters.size());

        // Each counter entry is its string key followed by the long value, which the update clause
        // writes.
        for (iterator = this.sendCounters.entrySet().iterator(); iterator.hasNext(); dos.writeLong((Long) entry.getValue())) {
            entry = (Map.Entry) iterator.next();
            dos.writeUTF((String) entry.getKey());
        }

        dos.writeInt(this.receiveCounters.size());

        for (iterator = this.receiveCounters.entrySet().iterator(); iterator.hasNext(); dos.writeLong((Long) entry.getValue())) {
            entry = (Map.Entry) iterator.next();
            dos.writeUTF((String) entry.getKey());
        }

        dos.writeUTF(this.alias);
        dos.writeUTF(this.fingerprint);
        dos.writeBoolean(this.fingerprintVerified);
    }

    @Override
    public boolean isReadyToSend() {
        // Reports ready without checking any state.
        return true;
    }

}
