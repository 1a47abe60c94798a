package otr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.params.DHPrivateKeyParameters;
import org.spongycastle.crypto.params.DHPublicKeyParameters;
import org.spongycastle.util.encoders.Base64;

/**
 * Data message, as built by EncryptedMessageBuilder.
 */
public class DataMessage extends OtrSessionKeys implements IncomingMessage {

	private String signedText;
	private byte flags;
	// the wire holds the sender's key id, then ours; named as the session looks them up
	private int senderKeyId;
	private int recipientKeyId;
	private BigInteger dhValue;
	private byte[] ctr;
	private byte[] encrypted;
	private byte[] authenticated;
	private byte[] mac;
	private byte[] oldMacKeys;

	private String plainText;
	private List<Tlv> tlvs;

	public DataMessage() {
		super((short) 3, (byte) 0x03);
	}

	@Override
	public void receive(String msg) throws IOException {
		if (!msg.startsWith("?OTR:"))
			throw new IllegalArgumentException("illegal prefix " + msg.substring(0, Math.min(5, msg.length())));

		signedText = msg.substring(5, msg.indexOf('.', 5));
		byte[] data = Base64.decode(signedText);

		ByteArrayInputStream bio = new ByteArrayInputStream(data);
		readHeader(bio);
		flags = OtrDataInput.readByte(bio);
		recipientKeyId = OtrDataInput.readInt(bio);
		senderKeyId = OtrDataInput.readInt(bio);
		dhValue = OtrDataInput.readBigInteger(bio);
		ctr = OtrDataInput.readEightBytes(bio);
		encrypted = OtrDataInput.readByteArray(bio);
		authenticated = new byte[data.length - bio.available()];
		System.arraycopy(data, 0, authenticated, 0, authenticated.length);
		mac = OtrDataInput.readSha1Hash(bio);
		oldMacKeys = OtrDataInput.readByteArray(bio);
	}

	/**
	 * Checks that the message was sent in the same trust mode as ours.
	 */
	public void verify(boolean trusted) throws GeneralSecurityException {
		if (((flags & EncryptedMessageBuilder.FLAG_TRUSTED) != 0) != trusted)
			throw new GeneralSecurityException("trust flag does not match");
	}

	/**
	 * Checks the MAC with the keys of our D-H key pair and their public value, then decrypts
	 * the text and TLVs.
	 */
	public void verify(AsymmetricCipherKeyPair keyPair, BigInteger remotePublic) throws IOException, GeneralSecurityException {
		BigInteger ourPublic = ((DHPublicKeyParameters) keyPair.getPublic()).getY();
		BigInteger s = EncryptedMessageBuilder.agree((DHPrivateKeyParameters) keyPair.getPrivate(), remotePublic);
		byte[] recvAesKey = EncryptedMessageBuilder.dataKey(s, ourPublic.compareTo(remotePublic) > 0 ? (byte) 2 : (byte) 1);
		byte[] recvMacKey = MessageDigest.getInstance("SHA-1").digest(recvAesKey);

		Mac hmac = Mac.getInstance("HmacSHA1");
		hmac.init(new SecretKeySpec(recvMacKey, "HmacSHA1"));
		if (!MessageDigest.isEqual(hmac.doFinal(authenticated), mac))
			throw new GeneralSecurityException("failed to validate MAC");

		byte[] iv = new byte[16];
		System.arraycopy(ctr, 0, iv, 0, 8);
		Cipher aesCipher = Cipher.getInstance("AES/CTR/NoPadding");
		aesCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(recvAesKey, "AES"), new IvParameterSpec(iv));
		byte[] plain = aesCipher.doFinal(encrypted);

		int end = 0;
		while (end < plain.length && plain[end] != 0) {
			end++;
		}
		plainText = new String(plain, 0, end, "UTF-8");
		tlvs = new ArrayList<Tlv>();
		ByteArrayInputStream tlvStream = new ByteArrayInputStream(plain, Math.min(end + 1, plain.length), plain.length);
		while (tlvStream.available() >= 4) {
			short type = OtrDataInput.readShort(tlvStream);
			byte[] value = new byte[OtrDataInput.readShort(tlvStream) & 0xffff];
			tlvStream.read(value);
			tlvs.add(new Tlv(type, value));
		}
	}

	/**
	 * Our key id that the sender used.
	 */
	public int getSenderKeyId() {
		return senderKeyId;
	}

	/**
	 * The sender's key id.
	 */
	public int getRecipientKeyId() {
		return recipientKeyId;
	}

	public long getCounter() {
		long counter = 0;
		for (int i = 0; i < 8; i++) {
			counter = (counter << 8) | (ctr[i] & 0xff);
		}
		return counter;
	}

	public List<Tlv> getTlvs() {
		return tlvs;
	}

	public String getPlainText() {
		return plainText;
	}

	/**
	 * The received encoded body, without the "?OTR:" prefix and "." suffix.
	 */
	public String getSignedText() {
		return signedText;
	}

	/**
	 * The sender's next D-H public value.
	 */
	public BigInteger getDhValue() {
		return dhValue;
	}

}
