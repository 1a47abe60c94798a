/*
 * Handles incoming messages once the conversation is encrypted; handleMessage picks a handler by
 * message type and returns the next state, either itself or a new handshake state built on the
 * same session and host. A data message is verified, checked against a per-key-pair receive
 * counter and passed to the host, and it may rotate the DH key ids kept in the session. A query, a
 * DH commit, or a tagged plaintext carrying flag 4 while signing is enabled starts the key
 * exchange again.
 */
package otr;

import java.util.Iterator;
import java.util.List;

import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.generators.DHKeyPairGenerator;
import org.spongycastle.crypto.params.DHKeyGenerationParameters;
import org.spongycastle.crypto.params.DHParameters;

import unnamed.Log2;

public class EncryptedState extends OtrState {

    public EncryptedState(OtrSession s, OtrHost h) {
        super(s, h);
    }

    @Override
    public OtrState handleMessage(IncomingMessage m, Object agent)
            throws OtrException {
        if (m instanceof DataMessage) {
            return handleData((DataMessage) m, agent);
        } else if (m instanceof QueryMessage) {
            Log2.log("OTR", "Received Query in encrypted.  Sending DHCommit.");
            sendDhCommit();
            return new AwaitingDhKeyState(session, host);
        } else if (m instanceof OtrErrorMessage) {
            // With encryption disabled an error is ignored; either way the state stays encrypted.
            if(session.isEncryptionEnabled()) {
                Log2.log("OTR", "Received Error in encrypted.  Sending Query");
                sendQuery();
            }
            return this;
        } else if (m instanceof WhitespaceTag) {
             return handlePlaintext((WhitespaceTag) m, agent);
        } else if (m instanceof DhCommitMessage) {
            return handleDhCommit((DhCommitMessage)m);
        } else {
            Log2.log("OTR", "Ignoring message in encrypted.");
            return this;
        }
    }

    private OtrState handleData(DataMessage m, Object agent) throws OtrException {
        try {
            // The key pair and secret are looked up by the ids the message itself carries; any
            // exception from here to the end of the block falls into the catch, which sends an
            // error and keeps this state.
            m.verify(session.getDhKeyPair(m.getSenderKeyId()), 
                session.getDhSecret(m.getRecipientKeyId()));
            
            int senderKeyId = m.getSenderKeyId();
            int recipientKeyId = m.getRecipientKeyId();
            
            long recvCounter = session.getRecvCounter(senderKeyId, recipientKeyId);
            // The counter must strictly increase for each sender/recipient id pair: with 5 stored,
            // a message with 5 is rejected and one with 6 is accepted and stored before the host
            // is told.
            if (m.getCounter() <= recvCounter) {
                throw new RuntimeException("Counter didn't validate");
            }
            session.setRecvCounterEntry(senderKeyId, recipientKeyId, m.getCounter());
            
            // last TLV of type 257 carries the attached data
            byte[] otrData = null;
            List<Tlv> tlvs = m.getTlvs();
            if(tlvs != null) {
                Iterator<Tlv> tlvIt = tlvs.iterator();
                while(tlvIt.hasNext()) {
                    Tlv tlv = tlvIt.next();
                    // No break, so when several TLVs have type 257 the last one wins; with none,
                    // null is passed to the host.
                    if(tlv.type == 257) {
                        otrData = tlv.value;
                    }
                }
            }

            Log2.log("OTR", "Received Data in encrypted.  Decryption successful.");
            host.notifySignedMessage(m.getPlainText(), m.getSignedText(), otrData, agent);
            // When the peer used our newest key id, the older pair is dropped and a new one made;
            // e.g. sender id 3 clears the pair at 2, sets the instance tag to 4 and stores a fresh
            // pair at 4.
            if (senderKeyId == session.getKeyIndex()) {
                int t = senderKeyId + 1;
                Log2.log("OTR", "Our key rotated to " + t);
                session.setDhKeyPair(null, senderKeyId - 1);
                session.setInstanceTag(t);
                session.setDhKeyPair(generateDhKeyPair(), t);
            }
            // Check if contacts key expired
            if (recipientKeyId == session.getInstanceTag()) {
                // Reached when the recipient id equals the instance tag as read after the block
                // above may have changed it; e.g. id 7 becomes 8 and the DH value from the message
                // is stored under 8.
                recipientKeyId++;
                Log2.log("OTR", "Their key rotated to " + recipientKeyId);
                session.setProtocolState(recipientKeyId);
                session.setDhValue(m.getDhValue(), recipientKeyId);
            }
        } catch (Exception e) {
            // A failed verification or counter check sends an error but keeps the encrypted state.
            Log2.debug("OTR", "Received Data in encrypted.  Decryption failed.  Sending error.", e);
            sendError("Unable to decrypt data in MSGSTATE_ENCRYPTED");

        }
        return this;
    }

    private OtrState handlePlaintext(WhitespaceTag m, Object agent) throws OtrException {
        // The text always reaches the host with " [Unencrypted]" appended, before the tag is
        // checked.
        host.notifyMessage(m.getText() + " [Unencrypted]", agent);
        
        if(m.hasTag() && m.hasFlag((byte) 4) && 
                session.isSigningEnabled()) {
            Log2.log("OTR", "Received Plaintext with tag in encrypted.  Sending DHCommit.");
            sendDhCommit();
            return new AwaitingDhKeyState(session, host);
        } else {
            return this;
        }
    }
    
    private OtrState handleDhCommit(DhCommitMessage m) throws OtrException {
        Log2.log("OTR", "Received DHCommit in encrypted.  Sending DHKey");
        // The signature and MAC from the commit are kept in the session before the DH key reply,
        // for the reveal-signature step that follows.
        session.setRemoteSignature(m.getSignature());
        session.setRemoteMac(m.getMac());

        sendDhKey();
        return new AwaitingRevealSigState(session, host);
    }
    
    private AsymmetricCipherKeyPair generateDhKeyPair() {
        // Uses the shared modulus and generator with the session's random source, so new pairs
        // match the group used elsewhere.
        DHParameters dhSpec = new DHParameters(OtrSessionKeys.dhModulus, OtrSessionKeys.dhGenerator);
        DHKeyGenerationParameters keyGenParms =
                new DHKeyGenerationParameters(session.getRandom(), dhSpec);
        DHKeyPairGenerator keygen = new DHKeyPairGenerator();
        keygen.init(keyGenParms);
        return keygen.generateKeyPair();
    }

    @Override
    public String getName() {
        // This name is stored in the session after each received message; OtrSession2's
        // constructor maps "encrypted" back to this class.
        return "encrypted";
    }
}
