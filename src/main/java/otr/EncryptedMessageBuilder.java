package otr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.agreement.DHBasicAgreement;
import org.spongycastle.crypto.params.DHParameters;
import org.spongycastle.crypto.params.DHPrivateKeyParameters;
import org.spongycastle.crypto.params.DHPublicKeyParameters;
import org.spongycastle.util.encoders.Base64;

/**
 * Data message builder: the text and TLVs, AES-CTR encrypted and HMAC-SHA1 authenticated with
 * the keys of the sender's and recipient's current D-H keys, plus our next D-H public key and the
 * old MAC keys to reveal.
 */
public class EncryptedMessageBuilder extends OtrSessionKeys {

	static final byte FLAG_TRUSTED = 0x01;

	private int senderKeyIndex;
	private int recipientKeyIndex;
	private long counter;
	private SecureRandom random;
	private AsymmetricCipherKeyPair senderDhKeyPair;
	private BigInteger recipientDhValue;
	private AsymmetricCipherKeyPair nextDhKeyPair;
	private String messageText;
	private byte[][] signedBytes;
	private List<Tlv> tlvs;
	private boolean trusted;
	private int sessionType;
	private int timeout;
	private String messageBody;

	public EncryptedMessageBuilder() {
		super((short) 3, (byte) 0x03);
	}

	public void setSenderKeyIndex(int senderKeyIndex) {
		this.senderKeyIndex = senderKeyIndex;
	}

	public void setRecipientKeyIndex(int recipientKeyIndex) {
		this.recipientKeyIndex = recipientKeyIndex;
	}

	public void setCounter(long counter) {
		this.counter = counter;
	}

	public void setRandom(SecureRandom random) {
		this.random = random;
	}

	public void setSenderDhKeyPair(AsymmetricCipherKeyPair senderDhKeyPair) {
		this.senderDhKeyPair = senderDhKeyPair;
	}

	public void setRecipientDhValue(BigInteger recipientDhValue) {
		this.recipientDhValue = recipientDhValue;
	}

	public void setNextDhKeyPair(AsymmetricCipherKeyPair nextDhKeyPair) {
		this.nextDhKeyPair = nextDhKeyPair;
	}

	public void setMessageText(String messageText) {
		this.messageText = messageText;
	}

	/**
	 * Old MAC keys to reveal.
	 */
	public void setSignedBytes(byte[][] signedBytes) {
		this.signedBytes = signedBytes;
	}

	public void setTlvs(List<Tlv> tlvs) {
		this.tlvs = tlvs;
	}

	public void setTrusted(boolean trusted) {
		this.trusted = trusted;
	}

	/**
	 * Type of the padding TLV.
	 */
	public void setSessionType(int sessionType) {
		this.sessionType = sessionType;
	}

	/**
	 * Length of the padding TLV; none when 0.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public String build() throws OtrException {
		try {
			BigInteger ourPublic = ((DHPublicKeyParameters) senderDhKeyPair.getPublic()).getY();
			BigInteger s = agree((DHPrivateKeyParameters) senderDhKeyPair.getPrivate(), recipientDhValue);
			byte[] sendAesKey = dataKey(s, ourPublic.compareTo(recipientDhValue) > 0 ? (byte) 1 : (byte) 2);
			byte[] sendMacKey = MessageDigest.getInstance("SHA-1").digest(sendAesKey);

			// text, NUL, then the TLVs
			ByteArrayOutputStream plain = new ByteArrayOutputStream();
			plain.write(messageText.getBytes("UTF-8"));
			plain.write(0);
			if (tlvs != null) {
				for (Tlv tlv : tlvs) {
					writeTlv(tlv, plain);
				}
			}
			if (timeout > 0) {
				byte[] padding = new byte[timeout];
				if (random != null) {
					random.nextBytes(padding);
				}
				writeTlv(new Tlv((short) sessionType, padding), plain);
			}

			ByteArrayOutputStream ctr = new ByteArrayOutputStream();
			OtrDataOutput.writeLong(counter, ctr);
			byte[] iv = new byte[16];
			System.arraycopy(ctr.toByteArray(), 0, iv, 0, 8);
			Cipher aesCipher = Cipher.getInstance("AES/CTR/NoPadding");
			aesCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sendAesKey, "AES"), new IvParameterSpec(iv));
			byte[] encrypted = aesCipher.doFinal(plain.toByteArray());

			ByteArrayOutputStream bio = new ByteArrayOutputStream();
			writeHeader(bio);
			OtrDataOutput.writeByte(trusted ? FLAG_TRUSTED : 0, bio);
			OtrDataOutput.writeInt(senderKeyIndex, bio);
			OtrDataOutput.writeInt(recipientKeyIndex, bio);
			OtrDataOutput.writeBigInteger(((DHPublicKeyParameters) nextDhKeyPair.getPublic()).getY(), bio);
			bio.write(ctr.toByteArray());
			OtrDataOutput.writeByteArray(encrypted, bio);

			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(sendMacKey, "HmacSHA1"));
			OtrDataOutput.writeSha1Hash(mac.doFinal(bio.toByteArray()), bio);

			ByteArrayOutputStream oldMacKeys = new ByteArrayOutputStream();
			if (signedBytes != null) {
				for (byte[] key : signedBytes) {
					oldMacKeys.write(key);
				}
			}
			OtrDataOutput.writeByteArray(oldMacKeys.toByteArray(), bio);

			messageBody = Base64.toBase64String(bio.toByteArray());
			return "?OTR:" + messageBody + ".";
		} catch (Exception e) {
			throw new OtrException(e);
		}
	}

	/**
	 * The encoded body of the last built message, without the "?OTR:" prefix and "." suffix.
	 */
	public String getMessageBody() {
		return messageBody;
	}

	static BigInteger agree(DHPrivateKeyParameters privateKey, BigInteger remotePublic) {
		DHBasicAgreement agreement = new DHBasicAgreement();
		agreement.init(privateKey);
		return agreement.calculateAgreement(new DHPublicKeyParameters(remotePublic, new DHParameters(dhModulus, dhGenerator)));
	}

	/**
	 * AES key of one direction: the first 16 bytes of SHA-1(b || MPI(s)); b is 1 for the side
	 * with the larger public value and 2 for the other.
	 */
	static byte[] dataKey(BigInteger s, byte b) throws GeneralSecurityException, IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(b);
		OtrDataOutput.writeBigInteger(s, bos);
		byte[] key = new byte[16];
		System.arraycopy(MessageDigest.getInstance("SHA-1").digest(bos.toByteArray()), 0, key, 0, 16);
		return key;
	}

	private static void writeTlv(Tlv tlv, ByteArrayOutputStream out) throws IOException {
		OtrDataOutput.writeShort(tlv.type, out);
		OtrDataOutput.writeShort((short) tlv.value.length, out);
		out.write(tlv.value);
	}

}
