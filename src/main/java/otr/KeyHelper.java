package otr;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * The DSA signing key pair, and the calibration of the key derivation.
 */
public class KeyHelper {

	private final String provider;

	public KeyHelper(String provider) {
		ProviderKeyCodec.install(provider);
		this.provider = provider;
	}

	/**
	 * Number of PBKDF2 iterations that takes about the given time on this device.
	 */
	public int computeIterations(long millis) throws GeneralSecurityException {
		int iterations = 1000;
		KeyDerivation derivation = new KeyDerivation(iterations, provider);
		byte[] salt = new byte[16];
		derivation.deriveKeyBytes("calibration".toCharArray(), salt); // warm up
		long start = System.currentTimeMillis();
		derivation.deriveKeyBytes("calibration".toCharArray(), salt);
		long elapsed = Math.max(1, System.currentTimeMillis() - start);
		return (int) Math.max(iterations, iterations * millis / elapsed);
	}

	/**
	 * 1024-bit DSA, as OTR signs with (20-byte r and s).
	 */
	public KeyPair generateKeyPair(SecureRandom random) throws GeneralSecurityException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA", provider);
		generator.initialize(1024, random);
		return generator.generateKeyPair();
	}

	public KeyPair restoreKeyPair(byte[] publicKey, byte[] privateKey) throws GeneralSecurityException {
		KeyFactory factory = KeyFactory.getInstance("DSA", provider);
		return new KeyPair(factory.generatePublic(new X509EncodedKeySpec(publicKey)),
				factory.generatePrivate(new PKCS8EncodedKeySpec(privateKey)));
	}

}
