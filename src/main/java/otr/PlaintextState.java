/*
 * Handles incoming messages while no encrypted session exists, choosing the next state by the
 * message's runtime type. A query or a qualifying whitespace tag makes this side send a DH commit
 * and wait for the DH key. A received DH commit is answered with a DH key and leads to waiting for
 * the reveal signature. Every other case keeps this state.
 */
package otr;

import unnamed.Log2;

public class PlaintextState extends OtrState {
	
	public PlaintextState(OtrSession session, OtrHost host) {
		super(session, host);
	}

	
	@Override
	public OtrState handleMessage(IncomingMessage message, Object context) throws OtrException {
		if (message instanceof WhitespaceTag) {
			return handleTagged((WhitespaceTag) message, context);
		} else if (message instanceof DataMessage) {
			Log2.log("OTR","Received Data in plaintext.  Sending Error");
			sendError("Data Message received in MSGSTATE_PLAINTEXT");
			return this;
		} else if (message instanceof QueryMessage) {
			Log2.log("OTR","Received Query in plaintext.  Sending DHCommit");
			sendDhCommit();
			return new AwaitingDhKeyState(session, host);
		} else if (message instanceof DhCommitMessage) {
			return handleDhCommit((DhCommitMessage) message);
		} else if (message instanceof OtrErrorMessage) {
			// An error only triggers a new query when the session has encryption enabled.
			if (session.isEncryptionEnabled()) {
				Log2.log("OTR","Received Error in plaintext.  Sending Query");
				sendQuery();
			}
			return this;
		} else {
			Log2.log("OTR","Ignoring message in plaintext.");
			return this;
		}
	}


	private OtrState handleTagged(WhitespaceTag tag, Object context) throws OtrException {
		if (session.isReadyToSend()) {
			// The text arrives with any tag already removed; the marker is appended only while the
			// session reports isReadyToSend().
			host.notifyMessage(tag.getText()+" [Unencrypted]", context);
		} else {
			host.notifyMessage(tag.getText(), context);
		}
		// flag 4 marks a version 3 tag
		if (tag.hasTag() && tag.hasFlag((byte) 4) && session.isSigningEnabled()) {
			Log2.log("OTR","Received Plaintext with tag in plaintext.  Sending DHCommit");
			sendDhCommit();
			return new AwaitingDhKeyState(session, host);
		}
		return this;
	}


	private OtrState handleDhCommit(DhCommitMessage dhCommitMessage) throws OtrException {
		Log2.log("OTR","Received DHCommit in plaintext.  Sending DHKey");
		// Both values from the commit are kept on the session before the DH key is sent.
		session.setRemoteSignature(dhCommitMessage.getSignature());
		session.setRemoteMac(dhCommitMessage.getMac());
		sendDhKey();
		return new AwaitingRevealSigState(session, host);
	}

	@Override
	public String getName() { return "plaintext"; }
	
	
}
