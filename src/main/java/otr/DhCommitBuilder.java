package otr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.generators.DHKeyPairGenerator;
import org.spongycastle.crypto.params.DHKeyGenerationParameters;
import org.spongycastle.crypto.params.DHParameters;
import org.spongycastle.crypto.params.DHPublicKeyParameters;
import org.spongycastle.util.encoders.Base64;

/**
 * D-H Commit message builder: g^x encrypted with a random AES key r, and the SHA-256 hash of g^x.
 */
public class DhCommitBuilder extends OtrSessionKeys {

	private SecureRandom random;
	private AsymmetricCipherKeyPair dhKeyPair;
	private byte[] r;
	private byte[] encryptedGx;
	private byte[] hashedGx;

	public DhCommitBuilder() {
		super((short) 3, (byte) 0x02);
	}

	public void setRandom(SecureRandom random) {
		this.random = random;
	}

	public void setDhKeyPair(AsymmetricCipherKeyPair dhKeyPair) {
		this.dhKeyPair = dhKeyPair;
	}

	/**
	 * Sets the AES key r used to encrypt g^x (revealed later in the Reveal Signature message).
	 */
	public void setPublicKeyBytes(byte[] r) {
		this.r = r;
	}

	public void generate() throws GeneralSecurityException, IOException {
		if (dhKeyPair == null) {
			DHKeyPairGenerator keygen = new DHKeyPairGenerator();
			keygen.init(new DHKeyGenerationParameters(random, new DHParameters(dhModulus, dhGenerator)));
			dhKeyPair = keygen.generateKeyPair();
		}
		if (r == null) {
			r = new byte[16];
			random.nextBytes(r);
		}
		ByteArrayOutputStream gx = new ByteArrayOutputStream();
		OtrDataOutput.writeBigInteger(((DHPublicKeyParameters) dhKeyPair.getPublic()).getY(), gx);

		Cipher aesCipher = Cipher.getInstance("AES/CTR/NoPadding");
		aesCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(r, "AES"), new IvParameterSpec(new byte[16]));
		encryptedGx = aesCipher.doFinal(gx.toByteArray());
		hashedGx = MessageDigest.getInstance("SHA-256").digest(gx.toByteArray());
	}

	public byte[] getLocalSignature() {
		return r;
	}

	public AsymmetricCipherKeyPair getDhKeyPair() {
		return dhKeyPair;
	}

	/**
	 * The hashed g^x, as DhCommitMessage.getSignature() of the received commit.
	 */
	public byte[] getMac() {
		return hashedGx;
	}

	public String encode() throws IOException {
		ByteArrayOutputStream bio = new ByteArrayOutputStream();
		writeHeader(bio);
		OtrDataOutput.writeByteArray(encryptedGx, bio);
		OtrDataOutput.writeByteArray(hashedGx, bio);
		return "?OTR:" + Base64.toBase64String(bio.toByteArray()) + ".";
	}

}
