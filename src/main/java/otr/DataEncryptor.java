/*
 * Encrypts and decrypts byte arrays with AES under one fixed key, using a fresh random 16-byte IV
 * for each encryption and packaging the result as an EncryptedMessage. CBC with padding and EAX
 * are offered as separate pairs, and a message must be decrypted by the same pair that made it.
 * The OrFallback pair work on the flat IV-plus-ciphertext layout and return their input unchanged
 * when anything fails.
 */
package otr;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import unnamed.Log2;

public class DataEncryptor {

	private String providerName = "SC";
	private final SecretKeySpec key;

	public DataEncryptor(SecretKeySpec key) {
		// Runs before any Cipher.getInstance call, since each of those asks for the provider by
		// this name.
		ProviderKeyCodec.install(providerName);
		this.key = key;
	}

	protected String getProviderName() {
		return providerName;
	}

	public EncryptedMessage encrypt(byte[] plaintext) throws GeneralSecurityException {
		SecureRandom sr = new SecureRandom();
		// A new random IV per call keeps equal plaintexts from giving equal ciphertexts; 16 bytes
		// matches the AES block and what EncryptedMessage(byte[]) splits off.
		byte[] iv = new byte[16];
		sr.nextBytes(iv);
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding", getProviderName());
		c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		// PKCS5 pads to whole blocks, so 20 plaintext bytes become 32 and exactly 16 also become
		// 32.
		byte[] ciphertext = c.doFinal(plaintext);
		EncryptedMessage encryptedMessage = new EncryptedMessage(ciphertext, iv);
		return encryptedMessage;
	}

	public byte[] decrypt(EncryptedMessage encryptedMessage) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding", getProviderName());
		c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(encryptedMessage.getIv()));
		return c.doFinal(encryptedMessage.getCiphertext());
	}

	public EncryptedMessage encryptEax(byte[] plaintext) throws GeneralSecurityException {
		SecureRandom sr = new SecureRandom();
		byte[] iv = new byte[16];
		sr.nextBytes(iv);
		Cipher c = Cipher.getInstance("AES/EAX/NoPadding", getProviderName());
		c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		// EAX authenticates the data, so decryptEax fails in doFinal rather than returning altered
		// bytes.
		byte[] ciphertext = c.doFinal(plaintext);
		EncryptedMessage encryptedMessage = new EncryptedMessage(ciphertext, iv);
		return encryptedMessage;
	}

	public byte[] decryptEax(EncryptedMessage encryptedMessage) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("AES/EAX/NoPadding", getProviderName());
		c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(encryptedMessage.getIv()));
		return c.doFinal(encryptedMessage.getCiphertext());
	}
	
	public byte[] encryptOrFallback(byte[] plaintext) {
		try {
			return encryptEax(plaintext).toBytes();
		} catch (Exception e) {
			Log2.log("DataEncryptor", "Failed to encrypt data : " + e);
			return plaintext;
		}
	}

	public byte[] decryptOrFallback(byte[] plaintext) {
		try {
			return decryptEax(new EncryptedMessage(plaintext));
		} catch (Exception e) {
			Log2.log("DataEncryptor", "Failed to decrypt data : " + e);
			return plaintext;
		}
	}
	
}
