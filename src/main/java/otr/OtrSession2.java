/*
 * Wraps an OtrSession and the current OtrState: receive parses wire text, hands it to the state,
 * swaps in the state that comes back and stores that state's name through setMessageText. The
 * constructor rebuilds the state from getEncodedMessage using the same names. send and encrypt
 * build data messages from the session's key ids and send counters, while decrypt repeats the
 * encrypted state's data checks and key rotation but returns the text instead of notifying the
 * host. startOtr and restartOtr begin negotiation. All key pairs, counters and ids live in the
 * shared session, so every method here changes state that the others read.
 */
package otr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.generators.DHKeyPairGenerator;
import org.spongycastle.crypto.params.DHKeyGenerationParameters;
import org.spongycastle.crypto.params.DHParameters;

import unnamed.Log2;

public class OtrSession2 {

	protected OtrMessageParser parser;
	protected OtrState state;
	protected OtrHost host;
	protected OtrSession session;
	protected int fragmentLimit = 124;
	
	/**
	 * Restores the state machine from the state name stored in the session.
	 * @param session Otr Session.
	 * @param host Host used to encode and deliver messages.
	 */
	public OtrSession2(OtrSession session, OtrHost host) {
		this.session = session;
		this.host = host;
		parser = new OtrMessageParser();
		// With no stored name, and for any name not listed below, the machine starts in plaintext.
		if(session.getEncodedMessage() == null) {
            state = new PlaintextState(session, host);
		} else {
			String encodedMessage = session.getEncodedMessage();
			if(encodedMessage.equals("encrypted")) {
				state = new EncryptedState(session, host);
			} else if(encodedMessage.equals("awaitingdhkey") ) {
				state = new AwaitingDhKeyState(session, host);
			} else if (encodedMessage.equals("awaitingrevealsig")) {
	            state = new AwaitingRevealSigState(session, host);
	        } else if(encodedMessage.equals("awaitingsig")) {
	            state = new AwaitingSigState(session, host);
	        } else {
	            state = new PlaintextState(session, host);
	        }
		}
	}
	
	/**
	 * Call when an OTR encoded message is received.  The message is parsed
	 * and applied to the state machine.  If the message can not be parsed
	 * or processed an error is logged.
	 * @param message Encoded OTR Message
	 * @param agent Represents the end point interface for the chat / IM.
	 */
    public void receive(String message, Object agent) {
        IncomingMessage m;
        
        // Only a null message throws; other bad input is logged and dropped.
        if (message == null) {
            throw new IllegalArgumentException(getClass().getName()
                    + ".receive - message is null");
        }

        try {
            m = parser.parse(message);
            Log2.log("OTR", "Received: " + m.getClass().getSimpleName());
        } catch (OtrException e) {
            Log2.debug("OTR", "Failed to construct message",e);
            // A parse failure returns before the state or its stored name is touched.
            return;
        }

        try {
        	// If the handler throws, the previous state is kept, and its name is still stored
        	// below.
        	state = state.handleMessage(m, agent);
        } catch (OtrException e) {
        	Log2.debug("OTR", "Failed to process message", e);
        }
        
        // Store the current state name in the session
        session.setMessageText(this.state.getName());
    }
    
    /**
     * Call to send an OTR message out a transport.  This may occur during the establishment of the 
     * OTR connection.
     * @return True if message was sent immediately.  False if message is queued until OTR is setup.
     * @throws OtrException Thrown if the plaintext message can't be encoded.
     */
    public boolean send(String message, byte[] messageTag, Object agent) throws OtrException {
    	// In plaintext with the session ready to send, negotiation starts and the method falls
    	// through to return false, so the message is not sent now.
    	if(state instanceof PlaintextState) {
    		if(session.isReadyToSend()) {
    			Log2.log("OTR", "Sending delayed.  Starting OTR.");
    			startOtr();
    		} else {
    			Log2.log("OTR", "Plaintext message sent");
	    		TagBuilder b = new TagBuilder();
	    		b.setText(message);
	    		if(session.isDataSent()) {
	    			// Flag 4 is set only after data has been sent; it is the flag EncryptedState
	    			// checks to restart the key exchange from a tagged plaintext.
	    			b.setFlags((byte) 4);
	    		}
	            host.encodeMessage(b.build(), agent);
	            return true;
    		}
    	} else if (state instanceof EncryptedState){
    		try {
				EncryptedMessageBuilder b = new EncryptedMessageBuilder();
				//send to last dh key
				int senderKeyId = session.getKeyIndex() - 1;
				int receipientKeyId = session.getInstanceTag();
				b.setSenderKeyIndex(senderKeyId);
				b.setRecipientKeyIndex(receipientKeyId);
				// The counter is stored before the message is built, so a build that fails still
				// uses up that counter value.
				long nextCounter = session.getCounter(senderKeyId, receipientKeyId) + 1;
				session.setCounterEntry(senderKeyId, receipientKeyId, nextCounter);
				b.setCounter(nextCounter);
				b.setRandom(session.getRandom());
				b.setSenderDhKeyPair(session.getDhKeyPair(session.getKeyIndex() - 1));
				b.setRecipientDhValue(session.getDhSecret(session.getInstanceTag()));
				AsymmetricCipherKeyPair nextDhKeyPair = session.getDhKeyPair(session.getKeyIndex());
				// The next key pair at the key index is made only once and stored, so later
				// messages offer the same pair until rotation replaces it.
				if(nextDhKeyPair == null) { 
				    DHParameters dhSpec = new DHParameters(OtrSessionKeys.dhModulus, OtrSessionKeys.dhGenerator);
				    DHKeyGenerationParameters keyGenParms =
				            new DHKeyGenerationParameters(session.getRandom(), dhSpec);
				    DHKeyPairGenerator keygen = new DHKeyPairGenerator();
				    keygen.init(keyGenParms);
				    
				    nextDhKeyPair = keygen.generateKeyPair();
				    session.setDhKeyPair(nextDhKeyPair, session.getKeyIndex());
				}
				b.setNextDhKeyPair(nextDhKeyPair);
				b.setMessageText(message);
				b.setSignedBytes(session.getSignedBytes());
				
				if(messageTag != null) {
					List<Tlv> tlvs = new ArrayList<Tlv>();
					// The tag goes as TLV type 257, the type the receiving side extracts.
					tlvs.add(new Tlv((short) 257, messageTag));
					b.setTlvs(tlvs);
				}
				Log2.log("OTR", "Encrypted message sent");
				host.encodeSignedMessage(b.build(), b.getMessageBody(), messageTag, agent);
				return true;
			} catch (Exception e) {
				Log2.debug("OTR", "Encrypted message failed to send - unable to encrypt", e);
	            host.encodeSignedMessage(new QueryTemplate().getQueryString(), null, null, null);
	            return false;
			}
    	} else {
    		// During handshake states nothing is sent or queued here.
    		Log2.log("OTR", "Sending delayed.  OTR negotiation already in progress.");
    		return false;
    	}
    	return false;
    }

    /**
     * Decrypts a single OTR data message; returns null on failure.
     */
    public String decrypt(String message) {
    	
    	String plainText = null;
    	
    	// Only the encrypted state has the keys this needs; any other state returns null.
    	if (!(this.state instanceof EncryptedState)) {
    		Log2.log("Attempt to decrypt from non OTRStateEncrypted");
    		return null;
    	}
    	
        IncomingMessage m;
        try {
        	m = parser.parse(message);
        } catch (OtrException ex) {
        	Log2.log("OTR", "Failed to process message " + ex);
        	return null;
        }
        if (!(m instanceof DataMessage)) {
        	Log2.log("OTR", "Failed to process message: not a data message");
        	return null;
        }
        DataMessage data = (DataMessage) m;
        try {
			// Checked twice: first against the session's trust flag, then against the key pair and
			// secret named by the message's ids.
			data.verify(session.isTrusted());
	        data.verify(session.getDhKeyPair(data.getSenderKeyId()), 
	                session.getDhSecret(data.getRecipientKeyId()));
	        
	        int senderKeyId = data.getSenderKeyId();
	        int recipientKeyId = data.getRecipientKeyId();

	        long recvCounter = session.getRecvCounter(senderKeyId, recipientKeyId);
	        // Same strictly increasing counter rule as in EncryptedState: a repeated or older
	        // counter throws and the result stays null.
	        if (data.getCounter() <= recvCounter) {
	            throw new RuntimeException("Counter didn't validate");
	        }
	        session.setRecvCounterEntry(senderKeyId, recipientKeyId, data.getCounter());

	        byte[] otrData = null;
	        List<Tlv> tlvs = data.getTlvs();
	        if(tlvs != null) {
	            Iterator<Tlv> tlvIt = tlvs.iterator();
	            while(tlvIt.hasNext()) {
	                Tlv tlv = tlvIt.next();
	                if(tlv.type == 257) {
	                    otrData = tlv.value;
	                }
	            }
	        }
	        
	        Log2.log("OTR", "Decryption succesful");
            // The text is set before key rotation, so an exception during rotation is logged but
            // this text is still returned.
            plainText = data.getPlainText();
	        // Same rotation as the encrypted state: sender id 3 clears the pair at 2, sets the
	        // instance tag to 4 and stores a new pair at 4.
	        if (senderKeyId == session.getKeyIndex()) {
	            Log2.log("OTR", "Our key rotate to " + (senderKeyId + 1));
	            session.setDhKeyPair(null, senderKeyId - 1);
	            session.setInstanceTag(senderKeyId + 1);
	            session.setDhKeyPair(generateKeyPair(), senderKeyId + 1);
	        }
	        // Check if contacts key expired
	        if (recipientKeyId == session.getInstanceTag()) {
	        	Log2.log("OTR", "Their key rotated to " + (recipientKeyId + 1));
	            // Unlike EncryptedState, recipientKeyId is not changed, so the +1 is applied in
	            // each call; e.g. 7 stores the DH value under 8.
	            session.setProtocolState(recipientKeyId + 1);
	            session.setDhValue(data.getDhValue(), recipientKeyId + 1);
	        }
        } catch (Exception e) {
        	Log2.log("OTR", "Decryption failed " + e);
        }

        return plainText;
    }
    /**
     * Encrypts a message for the current session; returns null on failure.
     */
    public String encrypt(String message) {
    	String encryptedText = null;
    	
    	// Only the encrypted state can encrypt; any other state returns null.
    	if (!(this.state instanceof EncryptedState)) {
    		Log2.log("Attempt to encrypt from non OTRStateEncrypted");
    		return null;
    	}
    	
		try {
			EncryptedMessageBuilder b = new EncryptedMessageBuilder();
			//send to last dh key
			int senderKeyId = session.getKeyIndex() - 1;
			int receipientKeyId = session.getInstanceTag();
			// Unlike send, this sets the trust flag, session type and timeout, but sets no random
			// source or TLVs.
			b.setTrusted(session.isTrusted());
			b.setSenderKeyIndex(senderKeyId);
			b.setRecipientKeyIndex(receipientKeyId);
			// As in send, the counter is stored before building, so a failed build still uses up
			// that value.
			long nextCounter = session.getCounter(senderKeyId, receipientKeyId) + 1;
			session.setCounterEntry(senderKeyId, receipientKeyId, nextCounter);
			b.setCounter(nextCounter);
			b.setSenderDhKeyPair(session.getDhKeyPair(session.getKeyIndex() - 1));
			b.setRecipientDhValue(session.getDhSecret(session.getInstanceTag()));
			AsymmetricCipherKeyPair nextDhKeyPair = session.getDhKeyPair(session.getKeyIndex());
			if(nextDhKeyPair == null) { 
			    DHParameters dhSpec = new DHParameters(OtrSessionKeys.dhModulus, OtrSessionKeys.dhGenerator);
			    DHKeyGenerationParameters keyGenParms =
			            new DHKeyGenerationParameters(session.getRandom(), dhSpec);
			    DHKeyPairGenerator keygen = new DHKeyPairGenerator();
			    keygen.init(keyGenParms);
			    
			    nextDhKeyPair = keygen.generateKeyPair();
		        session.setDhKeyPair(nextDhKeyPair, session.getKeyIndex());
			}
			b.setNextDhKeyPair(nextDhKeyPair);
			b.setMessageText(message);
			b.setSignedBytes(session.getSignedBytes());
			b.setSessionType(session.getSessionType());
			b.setTimeout(session.getTimeout());
			encryptedText = b.build();
			Log2.log("OTR", "message encrypted");
		} catch (OtrException ex) {
			Log2.log("OTR", "Encrypt unabled to encrypt" + ex);
			return null;
		}
        return encryptedText;
    }
    
    /**
     * Try to launch OTR if message has not been encoded.
     */
	public void startOtr() {
		// The session's account name is treated as the queued message: empty means nothing is
		// queued.
		String queuedMessage = session.getAccountName();
		
		// With nothing queued, a "?OTRv3?" query is sent, but only from the plaintext state;
		// otherwise nothing happens.
		if(queuedMessage.length() == 0) {
			if(state instanceof PlaintextState) {
				Log2.log("OTR", "Starting OTR.  Sending Query to contact");
				String template = host.encodeMessage("?OTRv3?", null);
				session.sendMessage(template, "?OTRv3?");
			}
		} else if(!session.isVerified()) {
			Log2.log("OTR", "Starting OTR.  Resending last message " + queuedMessage);
			String template = host.encodeMessage(queuedMessage, null);
			session.sendMessage(template, queuedMessage);
		} else {
			Log2.log("OTR", "Starting OTR.  No action to take.");
		}
	}

	
    /**
     * Resets the session to the plaintext state and sends a new query.
     */
    public void restartOtr() {
        // clear the stored messages before restarting
        session.sendMessage("", "");
        // The state is reset before the query so the query goes out from plaintext; if it fails,
        // the failure is only logged and the state stays plaintext.
        state = new PlaintextState(session, host);

        try {
            state.sendQuery();
        } catch (OtrException e) {
        	Log2.debug("OTR", "Failed to restart OTR", e);
        }
    }
	
    private AsymmetricCipherKeyPair generateKeyPair() {
        // Builds a DH pair in the same way as EncryptedState, from the shared modulus, generator
        // and session random source.
        DHParameters dhSpec = new DHParameters(OtrSessionKeys.dhModulus, OtrSessionKeys.dhGenerator);
        DHKeyGenerationParameters keyGenParms =
                new DHKeyGenerationParameters(session.getRandom(), dhSpec);
        DHKeyPairGenerator keygen = new DHKeyPairGenerator();
        keygen.init(keyGenParms);
        return keygen.generateKeyPair();
    }

}
