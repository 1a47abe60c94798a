/*
 * Abstract base for the key-exchange states. Each subclass handles one incoming message and
 * returns the state to use next, and all of them share the session and host. The helpers here
 * build commit, DH key, query and error messages. Each message is encoded by the host and passed
 * to session.sendMessage together with its plain text.
 */
package otr;

import java.io.IOException;
import java.security.GeneralSecurityException;

import unnamed.Log2;

public abstract class OtrState {

	protected OtrSession session;
	protected OtrHost host;

	protected OtrState(OtrSession ctx, OtrHost host) {
		this.session = ctx;
		this.host = host;
	}

	public abstract OtrState handleMessage(IncomingMessage msg, Object attachment) throws OtrException;

	/**
	 * The new commit's signature and key pair, stored under id 1, and instance tag 2 are saved in
	 * the session before sending, so later states can read them back.
	 */
	protected void sendDhCommit() throws OtrException {
		try {
			DhCommitBuilder msgBuilder = new DhCommitBuilder();
			msgBuilder.setRandom(session.getRandom());
			msgBuilder.generate();

			session.setLocalSignature(msgBuilder.getLocalSignature());
			session.setDhKeyPair(msgBuilder.getDhKeyPair(), 1);
			session.setInstanceTag(2);
			String plainMsg = msgBuilder.encode();
			String encMsg = host.encodeMessage(plainMsg, null);
			session.sendMessage(encMsg, plainMsg);
		} catch (GeneralSecurityException e) {
			Log2.debug("OTR", "Failed to send DH Commit", e);
			throw new OtrException(e);
		} catch (IOException e) {
			Log2.debug("OTR", "Failed to send DH Commit", e);
			throw new OtrException(e);
		}
	}
	
	/**
	 * Stores a freshly generated key pair under id 1, replacing any earlier pair, before the DH
	 * key message goes out.
	 */
	protected void sendDhKey() throws OtrException {
		DhKeyBuilder builder = new DhKeyBuilder();
		builder.setRandom(session.getRandom());
		builder.generate();
		session.setDhKeyPair(builder.getDhKeyPair(), 1);
		session.setInstanceTag(2);
		String plainMsg = builder.encode();
		String encMsg = host.encodeMessage(plainMsg, null);
		session.sendMessage(encMsg, plainMsg);
	}
	
	protected void sendQuery() throws OtrException {
		String msgPlaintext = "?OTRv3?";
		String msgFull = host.encodeMessage(msgPlaintext, null);
		session.sendMessage(msgFull, msgPlaintext);
	}
	
    /* sends a string as an error */
    protected void sendError( String error ) throws OtrException
    {
        // The result is the prefix followed by the text, which OtrErrorMessage later strips by
        // skipping its 11 characters.
        String plaintext = "?OTR Error:"+error;
        String msgPlaintext = host.encodeMessage(plaintext, null);
        session.sendMessage(msgPlaintext, plaintext);
    }
    
    public abstract String getName();

}
