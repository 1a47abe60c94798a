package otr;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.util.encoders.Base64;

/**
 * D-H Commit message. The signature is the SHA-256 hash of g^x, the mac is g^x encrypted with r.
 */
public class DhCommitMessage extends OtrSessionKeys implements IncomingMessage {

	private byte[] signature;
	private byte[] mac;

	public DhCommitMessage() {
		super((short) 3, (byte) 0x02);
	}

	@Override
	public void receive(String msg) throws IOException {
		if (!msg.startsWith("?OTR:"))
			throw new IllegalArgumentException("illegal prefix " + msg.substring(0, Math.min(5, msg.length())));

		byte[] data = Base64.decode(msg.substring(5, msg.indexOf('.', 5)));

		ByteArrayInputStream bio = new ByteArrayInputStream(data);
		readHeader(bio);
		mac = OtrDataInput.readByteArray(bio);
		signature = OtrDataInput.readByteArray(bio);
	}

	public byte[] getSignature() {
		return signature;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	public byte[] getMac() {
		return mac;
	}

	public void setMac(byte[] mac) {
		this.mac = mac;
	}

	/**
	 * Decrypts g^x with the revealed key r and checks it against the committed hash.
	 */
	public BigInteger extractPublicValue(byte[] r) throws GeneralSecurityException, IOException {
		Cipher aesCipher = Cipher.getInstance("AES/CTR/NoPadding");
		aesCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(r, "AES"), new IvParameterSpec(new byte[16]));
		byte[] gx = aesCipher.doFinal(mac);
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(gx);
		if (!MessageDigest.isEqual(hash, signature))
			throw new GeneralSecurityException("hash of g^x does not match the commitment");
		return OtrDataInput.readBigInteger(new ByteArrayInputStream(gx));
	}

}
