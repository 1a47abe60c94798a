/*
 * Handles messages after a peer's DH commit has been answered with a DH key and the peer's
 * reveal-signature is awaited. A reveal-signature is decoded, verified against our key pair at
 * getKeyIndex()-1 and the recovered remote value. The peer's signer key and DH value are then
 * stored, a signature message is sent, and the state becomes EncryptedState. A repeated commit
 * makes us resend a DH key, and a query restarts with our own commit.
 */
package otr;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;

import unnamed.Log2;

public class AwaitingRevealSigState extends OtrState {

	public AwaitingRevealSigState(OtrSession session, OtrHost host) {
		super(session, host);
	}

	@Override
	public OtrState handleMessage(IncomingMessage msg, Object attachment) throws OtrException {
		if (msg instanceof DhCommitMessage) {
			return handleDhCommit((DhCommitMessage) msg);
		} else if (msg instanceof RevealSignatureMessage) {
			return handleRevealSig((RevealSignatureMessage) msg);
		} else if (msg instanceof QueryMessage) {
			Log2.log("OTR", "Received Query in awaitingrevealsig.  Sending DHCommit.");
			sendDhCommit();
			return new AwaitingDhKeyState(session, host);
		} else if (msg instanceof OtrErrorMessage) {
			if (session.isEncryptionEnabled()) {
				Log2.log("OTR", "Received Error in awaitingrevealsig.  Sending Query");
				sendQuery();
			}
		} else if (msg instanceof DataMessage) {
			Log2.log("OTR", "Received Data in awaitingrevealsig.  Sending Error");
			sendError("Data Message received in MSGSTATE_PLAINTEXT");
		} else {
			Log2.log("OTR", "Ignoring message in awaitingrevealsig.");
		}
		return this;
	}

	private OtrState handleDhCommit(DhCommitMessage msg) throws OtrException {
		Log2.log("OTR", "Received DHCommit in awaitingrevealsig.  Resending DHKey");
		// The peer's newer commit fields replace the ones stored earlier.
		session.setRemoteSignature(msg.getSignature());
		session.setRemoteMac(msg.getMac());
		// Unlike sendDhKey, the reply is built from the key pair already in the session, and no
		// new pair is stored.
		DhKeyBuilder builder = new DhKeyBuilder();
		builder.setRandom(session.getRandom());
		builder.setDhKeyPair(session.getDhKeyPair(session.getKeyIndex() - 1));
		builder.generate();
		String plainMsg = builder.encode();
		String encMsg = host.encodeMessage(plainMsg, null);
		session.sendMessage(encMsg, plainMsg);
		return new AwaitingRevealSigState(session, host);
	}

	private OtrState handleRevealSig(RevealSignatureMessage msg) throws OtrException {
		try {
			// The peer's DH public value is recovered from the message bytes through
			// computeHashValue, using our stored DH and MAC bytes.
			BigInteger remoteKey = computeHashValue(msg.getDhPublic());
			int keyId = session.getKeyIndex() - 1;
			// A failed check shows up as GeneralSecurityException. The catch below then leaves the
			// state unchanged and stores nothing.
			msg.verify(session.getDhKeyPair(keyId), remoteKey);
			session.setRemotePublicKey(msg.getSignerKey());
			session.setRemoteDhValue(remoteKey, msg.getKeyId());
			SignatureBuilder sigBuilder = new SignatureBuilder();
			sigBuilder.setDsaKeyPair(session.getSigningKeyPair());
			sigBuilder.setDhKeyPairAndKeyId(session.getDhKeyPair(keyId), keyId);
			sigBuilder.setDhRemoteKey(remoteKey);
			Log2.log("OTR", "Received RevealSignature in awaitingrevealsig.  Sending signature.");
			String sigText = sigBuilder.build();
			String encMsg = host.encodeMessage(sigText, null);
			session.sendMessage(encMsg, sigText);
			return new EncryptedState(session, host);
		} catch (GeneralSecurityException e) {
			Log2.debug("OTR", "Error processing RevealSig.", e);
			return this;
		} catch (IOException e) {
			Log2.debug("OTR", "Error processing RevealSig.", e);
			throw new OtrException(e);
		}
	}

	/**
	 * Builds a temporary DhCommitMessage that holds our local DH bytes and MAC bytes, so that its
	 * extractPublicValue can decode the given bytes.
	 */
	private BigInteger computeHashValue(byte[] bytes) throws GeneralSecurityException, IOException {
		DhCommitMessage msg = new DhCommitMessage();
		msg.setSignature(session.getLocalDhBytes());
		msg.setMac(session.getLocalMacBytes());
		return msg.extractPublicValue(bytes);
	}

	@Override
	public String getName() {
		return "awaitingrevealsig";
	}

}
