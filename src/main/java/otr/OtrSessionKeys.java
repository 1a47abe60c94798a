/*
 * Base for message types that share a header and derive session keys from a Diffie-Hellman
 * agreement. Subclasses write or read the header with writeHeader/readHeader. computeKeys takes
 * our private key and the peer's public value and fills every key field. verifyMac compares MAC
 * bytes. The key fields stay null until computeKeys runs.
 */
package otr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import org.spongycastle.crypto.agreement.DHBasicAgreement;
import org.spongycastle.crypto.params.DHParameters;
import org.spongycastle.crypto.params.DHPrivateKeyParameters;
import org.spongycastle.crypto.params.DHPublicKeyParameters;

public class OtrSessionKeys {

	// Diffie-Hellman group modulus and generator
	public static final BigInteger dhModulus = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA237327FFFFFFFFFFFFFFFF", 16);
	public static final BigInteger dhGenerator = new BigInteger("2");

	/**
	 * Filled by computeKeys. The session id is 9 bytes with a zero first byte, the AES key and
	 * nonce are 16 bytes each, and the MAC and auxiliary keys are 32 bytes each.
	 */
	protected byte[] sessionIdBytes;
	protected byte[] aesKey;
	protected byte[] aesNonce;
	protected byte[] sendMacKey;
	protected byte[] sendAuxKey;
	protected byte[] recvMacKey;
	protected byte[] recvAuxKey;
	protected BigInteger sessionId;

	private int senderInstance;
	private int recipientInstance;
	private boolean secure;

	private short protocolVersion;
	private byte messageType;

	protected OtrSessionKeys(short protocolVersion, byte messageType) {
		this.protocolVersion = protocolVersion;
		this.messageType = messageType;
	}

	public byte getMessageType() {
		return messageType;
	}

	public void setSenderInstance(int senderInstance) {
		this.senderInstance = senderInstance;
	}

	public void setRecipientInstance(int recipientInstance) {
		this.recipientInstance = recipientInstance;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	/**
	 * Header layout is a 2-byte version, a 1-byte type, then 4-byte sender and recipient
	 * instances: 11 bytes in all. readHeader reads the same fields in the same order.
	 */
	protected void writeHeader(OutputStream out) throws IOException {
		OtrDataOutput.writeShort(protocolVersion, out);
		OtrDataOutput.writeByte(messageType, out);
		OtrDataOutput.writeInt(senderInstance, out);
		OtrDataOutput.writeInt(recipientInstance, out);
	}

	protected void readHeader(InputStream in) throws IOException {
		protocolVersion = OtrDataInput.readShort(in);
		messageType = OtrDataInput.readByte(in);
		senderInstance = OtrDataInput.readInt(in);
		recipientInstance = OtrDataInput.readInt(in);
	}
	
	protected void computeKeys(DHPrivateKeyParameters privateKey, BigInteger remotePublic) throws IOException, GeneralSecurityException {
		// The agreement runs in the group defined by the modulus and generator above.
		DHParameters dhParams = new DHParameters(dhModulus, dhGenerator);
		DHPublicKeyParameters dhPubKey = new DHPublicKeyParameters(remotePublic, dhParams);
		DHBasicAgreement agreement = new DHBasicAgreement();
		agreement.init(privateKey );
		BigInteger s = agreement.calculateAgreement(dhPubKey);

		sessionIdBytes = new byte[9];
		aesKey = new byte[16];
		aesNonce = new byte[16];
		sendMacKey = new byte[32];
		sendAuxKey = new byte[32];
		recvMacKey = new byte[32];
		recvAuxKey = new byte[32];
		
		// The first 8 bytes of the tag-0 hash go to positions 1..8. The zero byte in front keeps
		// sessionId non-negative, even when the hash starts with 0x80 or more.
		System.arraycopy(deriveHash(s, (byte) 0), 0, sessionIdBytes, 1, 8);
		sessionId = new BigInteger(sessionIdBytes);
		// A single 32-byte tag-1 hash is split in two: the first 16 bytes become the AES key and
		// the last 16 the nonce.
		byte[] bytes = deriveHash(s, (byte) 1);
		System.arraycopy(bytes, 0, aesKey, 0, 16 );
		System.arraycopy(bytes, 16, aesNonce, 0, 16 );
		// Tags 2 to 5 each give a separate full 32-byte SHA-256 digest, one per MAC or auxiliary
		// key.
		System.arraycopy(deriveHash(s, (byte) 2), 0, sendMacKey, 0, 32 );
		System.arraycopy(deriveHash(s, (byte) 3), 0, recvMacKey, 0, 32 );
		System.arraycopy(deriveHash(s, (byte) 4), 0, sendAuxKey, 0, 32 );
		System.arraycopy(deriveHash(s, (byte) 5), 0, recvAuxKey, 0, 32 );
	}
	
	/**
	 * SHA-256 over the tag byte followed by s as a length-prefixed big integer. Changing only the
	 * tag changes the derived key.
	 */
	protected byte[] deriveHash(BigInteger s, byte c) throws GeneralSecurityException, IOException {
		MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(c);
		OtrDataOutput.writeBigInteger(s, bos);
		return sha256.digest(bos.toByteArray());
	}

	/**
	 * Every position up to expectedBytes.length is checked, with no early exit, and a mismatch
	 * throws. macBytes must be at least as long as expectedBytes.
	 */
	protected void verifyMac(byte[] expectedBytes, byte[] macBytes) throws GeneralSecurityException {
		boolean valid = true;
		for (int i = 0; i < expectedBytes.length; i++) {
			if (expectedBytes[i] != macBytes[i]) {
				valid = false;
			}
		}
		if (!valid) {
			throw new GeneralSecurityException("failed to validate MAC");
		}
	}


}
