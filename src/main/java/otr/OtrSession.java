/*
 * Per-conversation session state driven by the OTR states. It supplies randomness, the signing key
 * pair and DH key pairs by key id, local and remote DH values, MACs and signatures, and message
 * counters keyed by sender and recipient instance. The states read the current key pair at
 * getKeyIndex()-1 and store newly generated pairs under id 1.
 */
package otr;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.interfaces.DSAPublicKey;

import org.spongycastle.crypto.AsymmetricCipherKeyPair;

public interface OtrSession {

	long getCounter(int senderInstance, int receipientInstance);

	void setInstanceTag(int instanceTag);

	void setCounterEntry(int senderInstance, int receipientInstance, long counter);

	void setMessageText(String msgText);

	/**
	 * The states pass the host-encoded text first and the plain protocol text second.
	 */
	void sendMessage(String encryptedMsg, String plainMsg);

	void setSharedSecret(BigInteger sharedSecret);

	void setDhValue(BigInteger dhValue, int keyId);

	void setRemotePublicKey(DSAPublicKey remotePublicKey);

	void setDhKeyPair(AsymmetricCipherKeyPair dhKeyPair, int keyId);

	void setLocalSignature(byte[] localSignature);

	boolean isSigningEnabled();

	long getRecvCounter(int senderInstance, int receipientInstance);

	void setProtocolState(int protocolState);

	void setRecvCounterEntry(int senderInstance, int receipientInstance, long counter);

	void setRemoteDhValue(BigInteger dhValue, int keyId);

	void setRemoteSignature(byte[] remoteSignature);

	boolean isEncryptionEnabled();

	BigInteger getDhSecret(int keyId);

	void setRemoteMac(byte[] remoteMac);

	boolean isDataSent();

	AsymmetricCipherKeyPair getDhKeyPair(int keyId);

	boolean isReadyToSend();

	SecureRandom getRandom();

	String getEncodedMessage();

	byte[] getPublicKeyBytes();

	int getKeyIndex();

	int getInstanceTag();

	KeyPair getSigningKeyPair();

	byte[] getLocalDhBytes();

	byte[] getLocalMacBytes();

	BigInteger getDhPublicValue();

	String getAccountName();

	byte[][] getSignedBytes();

	boolean isVerified();

	boolean isTrusted();

	int getSessionType();

	int getTimeout();

}
