/*
 * Handles messages after a reveal-signature has been sent and the peer's signature is awaited. A
 * signature that verifies against our current key pair and the session's DH public value completes
 * the exchange. The peer's DH value and signer key are then stored, and the state becomes
 * EncryptedState. A DH key with the same public value makes us resend the reveal-signature, and a
 * different one is ignored. Commits and queries restart the exchange in other states.
 */
package otr;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;

import unnamed.Log2;

public class AwaitingSigState extends OtrState {

	public AwaitingSigState(OtrSession session, OtrHost host) {
		super(session, host);
	}

	@Override
	public OtrState handleMessage(IncomingMessage msg, Object attachment) throws OtrException {
		
		if (msg instanceof DhCommitMessage) {
			return handleDhCommit((DhCommitMessage) msg);
		} else if (msg instanceof DhKeyMessage) {
			return handleDhKey((DhKeyMessage) msg);
		} else if (msg instanceof SignatureMessage) {
			return handleSignature((SignatureMessage) msg);
		} else if (msg instanceof QueryMessage) {
			Log2.log("OTR", "Received Query in awaitingsig.  Sending DHCommit.");
			sendDhCommit();
			return new AwaitingDhKeyState(session, host);
		} else if (msg instanceof OtrErrorMessage) {
			if (session.isEncryptionEnabled()) {
				Log2.log("OTR", "Received Error in awaitingsig.  Sending Query");
				sendQuery();
			}
		} else if (msg instanceof DataMessage) {
			Log2.log("OTR", "Received Data in awaitingsig.  Sending Error");
			sendError("Data Message received in MSGSTATE_PLAINTEXT");
		} else {
			Log2.log("OTR", "Ignoring message in awaitingsig.");
		}
		return this;
	}

	private OtrState handleDhCommit(DhCommitMessage msg) throws OtrException {
		Log2.log("OTR", "Received DHCommit in awaitingsig.  Sending DHKey.");
		session.setRemoteSignature(msg.getSignature());
		session.setRemoteMac(msg.getMac());
		sendDhKey();
		return new AwaitingRevealSigState(session, host);
	}

	private OtrState handleDhKey(DhKeyMessage msg) throws OtrException {
		// The stored public value is compared with the incoming one to tell a retransmitted DH key
		// from a new key.
		BigInteger remoteKey = session.getDhPublicValue();

		if (remoteKey.equals(msg.getPublicValue())) {
			RevealSignatureBuilder msgBuilder = new RevealSignatureBuilder();
			msgBuilder.setDhPublic(session.getPublicKeyBytes());
			msgBuilder.setDhRemoteKey(remoteKey);
			msgBuilder.setDhKeyPairAndKeyId(session.getDhKeyPair(session.getKeyIndex() - 1), session.getKeyIndex() - 1);
			msgBuilder.setDsaKeyPair(session.getSigningKeyPair());
			Log2.log("OTR", "Received DHKey in awaitingsig.  DHKey is unchanged.  Resending RevealSignature.");
			String msgText = msgBuilder.build();
			String encMsgText = host.encodeMessage(msgText, null);
			session.sendMessage(encMsgText, msgText);
		} else {
			Log2.log("OTR", "Received DHKey in awaitingsig.  DHKey is different.  Ignoring.");
		}
		return this;
	}

	private OtrState handleSignature(SignatureMessage msg) throws OtrException {
		try {
			// verify runs before anything is stored, so a failed check leaves the session as it
			// was.
			msg.verify(session.getDhKeyPair(session.getKeyIndex() - 1), session.getDhPublicValue());
			session.setRemoteDhValue(session.getDhPublicValue(), msg.getKeyId());
			session.setRemotePublicKey(msg.getSignerKey());
			Log2.log("OTR", "Received Signature in awaitingsig.  Encryption complete.");

			session.sendMessage("", "");
			return new EncryptedState(session, host);
		} catch (GeneralSecurityException e) {
			Log2.debug("OTR", "Error processing signature", e);
			return this;
		} catch (IOException e) {
			Log2.debug("OTR", "Error processing signature", e);
			throw new OtrException(e);
		}
	}

	@Override
	public String getName() {
		return "awaitingsig";
	}

}
