package unnamed;

import javax.crypto.spec.SecretKeySpec;

import sasl.Jid;

// Encrypted store of image data per contact and packet id.
public interface SecureStorage {
    void setKey(SecretKeySpec key);

    byte[] load(Jid jid, String packetId);

    void save(Jid jid, String packetId, byte[] data);

    void delete2(Jid jid);
}
