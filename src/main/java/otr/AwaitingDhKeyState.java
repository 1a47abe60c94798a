/*
 * Handles incoming messages after the local side has sent a DH commit and is waiting for the
 * peer's DH key. handleMessage picks a handler by message type. The DH commit and reveal-signature
 * replies are built from the session key pair at index getKeyIndex()-1, passed through
 * host.encodeMessage and sent with session.sendMessage. Each path returns the next state: this
 * one, a fresh AwaitingDhKeyState, AwaitingRevealSigState or AwaitingSigState.
 */
package otr;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;

import unnamed.Log2;

public class AwaitingDhKeyState extends OtrState {

	public AwaitingDhKeyState(OtrSession session, OtrHost host) {
		super(session, host);
	}

	@Override
	public OtrState handleMessage(IncomingMessage msg, Object attachment) throws OtrException {
		if (msg instanceof DhCommitMessage) {
			return handleDhCommit((DhCommitMessage) msg);
		} else if (msg instanceof DhKeyMessage) {
			return handleDhKey((DhKeyMessage) msg);
		} else if (msg instanceof QueryMessage) {
			Log2.log("OTR", "Received Query in awaitingdhkey.  Sending new DHCommit");
			sendDhCommit();
			// A query restarts the exchange. sendDhCommit stores a new key pair in the session, so
			// a fresh state is returned instead of this one.
			return new AwaitingDhKeyState(session, host);
		} else if (msg instanceof OtrErrorMessage) {
			// The error is answered with a query only when encryption is enabled. Otherwise it is
			// dropped and the state stays the same.
			if (session.isEncryptionEnabled()) {
				Log2.log("OTR", "Received Error in awaitingdhkey.  Sending Query");
				sendQuery();
			}
		} else if (msg instanceof DataMessage) {
			Log2.log("OTR", "Received Data in awaitingdhkey.  Sending Error");
			sendError("Data Message received in MSGSTATE_PLAINTEXT");
		} else {
			Log2.log("OTR", "Ignoring message in awaitingdhkey.");
		}
		return this;
	}

	private OtrState handleDhCommit(DhCommitMessage msg) throws OtrException {
		try {
			DhCommitBuilder builder = new DhCommitBuilder();
			builder.setRandom(session.getRandom());
			builder.setDhKeyPair(session.getDhKeyPair(session.getKeyIndex() - 1));
			builder.setPublicKeyBytes(session.getPublicKeyBytes());
			builder.generate();
			// Both sides have sent a commit. Ours is rebuilt from the stored key pair, and its MAC
			// is compared as a BigInteger with the peer's signature. A strictly greater value
			// keeps our commit and resends it. An equal or smaller value yields to the peer.
			if (OtrHashes.toBigInteger(builder.getMac()).compareTo(OtrHashes.toBigInteger(msg.getSignature())) > 0) {
				Log2.log("OTR", "Received DHCommit in awaitingdhkey.  Our hash is bigger.  Resending DHCommit.");
				// We are bigger than them.  Send a DH commit message and wait for a reply.
				String msgTxt = builder.encode();
				String encMsgTxt = host.encodeMessage(msgTxt, null);
				session.sendMessage(encMsgTxt, msgTxt);
				return this;
			}
			Log2.log("OTR", "Received DHCommit in awaitingdhkey.  Their hash is bigger.  Sending DHKey.");
			// The peer's commit fields are stored before sendDhKey replaces our key pair with a
			// fresh one under id 1.
			session.setRemoteSignature(msg.getSignature());
			session.setRemoteMac(msg.getMac());
			sendDhKey();
			return new AwaitingRevealSigState(session, host);
		} catch (IOException e) {
			Log2.debug("OTR", "Error processing DHCommit", e);
			throw new OtrException(e);
		} catch (GeneralSecurityException e) {
			Log2.debug("OTR", "Error processing DHCommit", e);
			throw new OtrException(e);
		}

	}

	private OtrState handleDhKey(DhKeyMessage msg) throws OtrException {
		Log2.log("OTR", "Received DHKey in awaitingdhkey.  Sending RevealSignature.");
		BigInteger remoteKey = msg.getPublicValue();
		// The peer's public value goes straight to setSharedSecret and is also signed into the
		// reveal-signature below.
		session.setSharedSecret(remoteKey);
		RevealSignatureBuilder sigBuilder = new RevealSignatureBuilder();
		sigBuilder.setDhPublic(session.getPublicKeyBytes());
		// The key id passed is the same getKeyIndex()-1 index used to fetch the key pair.
		sigBuilder.setDhKeyPairAndKeyId(session.getDhKeyPair(session.getKeyIndex() - 1), session.getKeyIndex() - 1);
		sigBuilder.setDhRemoteKey(remoteKey);
		sigBuilder.setDsaKeyPair(session.getSigningKeyPair());

		String msgTxt = sigBuilder.build();
		String encMsgTxt = host.encodeMessage(msgTxt, null);
		session.sendMessage(encMsgTxt, msgTxt);
		return new AwaitingSigState(session, host);
	}

	@Override
	public String getName() {
		return "awaitingdhkey";
	}
}
