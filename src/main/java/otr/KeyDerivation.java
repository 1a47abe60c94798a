package otr;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password based key: a random AES key, kept wrapped (AES-CBC) under a PBKDF2 key of the password.
 * The key spec holds the salt (as IV) and the wrapped key.
 */
public class KeyDerivation {

	private EncryptedMessage keySpec;
	private final int iterations;
	private final String provider;

	public KeyDerivation(int iterations, String provider) {
		this(null, iterations, provider);
	}

	public KeyDerivation(EncryptedMessage keySpec, int iterations, String provider) {
		ProviderKeyCodec.install(provider);
		this.keySpec = keySpec;
		this.iterations = iterations;
		this.provider = provider;
	}

	public EncryptedMessage createKeySpec(char[] password) throws GeneralSecurityException {
		SecureRandom random = new SecureRandom();
		byte[] salt = new byte[16];
		random.nextBytes(salt);
		byte[] key = new byte[16];
		random.nextBytes(key);
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(deriveKeyBytes(password, salt), "AES"), new IvParameterSpec(salt));
		keySpec = new EncryptedMessage(c.doFinal(key), salt);
		return keySpec;
	}

	public SecretKeySpec deriveKey(char[] password) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(deriveKeyBytes(password, keySpec.getIv()), "AES"),
				new IvParameterSpec(keySpec.getIv()));
		return new SecretKeySpec(c.doFinal(keySpec.getCiphertext()), "AES");
	}

	byte[] deriveKeyBytes(char[] password, byte[] salt) throws GeneralSecurityException {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1", provider);
		return factory.generateSecret(new PBEKeySpec(password, salt, iterations, 128)).getEncoded();
	}

}
