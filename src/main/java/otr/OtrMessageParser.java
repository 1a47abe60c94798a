/*
 * Turns raw text into an IncomingMessage and then calls receive on it with the full text. The
 * error prefix maps to OtrErrorMessage. Known "?OTR:" type tags map to message classes through a
 * lookup table. Other "?OTR" text goes to QueryMessage.parse. Anything left over becomes a
 * WhitespaceTag.
 */
package otr;

import java.io.IOException;
import java.util.HashMap;

import org.spongycastle.util.encoders.Base64;

public class OtrMessageParser {
	
	/**
	 * Static, and built lazily on the first parse, so all parser instances share one table.
	 */
	private static HashMap<String, Class> messageTypes;
	
	public IncomingMessage parse(String msgText) throws OtrException {
		if (messageTypes == null) {
			messageTypes = createTypeMap();
		}
		
		IncomingMessage msg = null;
		if (msgText.startsWith("?OTR Error:")) {
			msg = new OtrErrorMessage();
		} else if (msgText.startsWith("?OTR")){
			// A tag is "?OTR:" plus the Base64 of 3 bytes, which is 4 characters, so the first 9
			// characters identify the type.
			Class msgType = messageTypes.get(msgText.substring(0, Math.min(9, msgText.length())));
			if (msgType != null) {
				try {
					msg = (IncomingMessage) msgType.newInstance();
				} catch (InstantiationException e) {
					
				} catch (IllegalAccessException e) {
					
				}
			} else {
				// check for query message
				msg = QueryMessage.parse(msgText);
			}
		}
		
		// Text with no OTR prefix falls back to WhitespaceTag, as does any case where no message
		// object was produced.
		if (msg == null) {
			msg = new WhitespaceTag();
		}
		
		try {
			msg.receive(msgText);
		} catch (IOException e) {
			throw new OtrException(e);
		}
		
		return msg;
	}

	private HashMap<String, Class> createTypeMap() {
		HashMap<String, Class> map = new HashMap<String, Class>();
		map.put(encodeTypeTag((short) 3, (byte) 3), DataMessage.class);
		map.put(encodeTypeTag((short) 3, (byte) 2), DhCommitMessage.class);
		map.put(encodeTypeTag((short) 3, (byte) 10), DhKeyMessage.class);
		map.put(encodeTypeTag((short) 3, (byte) 17), RevealSignatureMessage.class);
		map.put(encodeTypeTag((short) 3, (byte) 18), SignatureMessage.class);
		return map;
	}

	private String encodeTypeTag(short version, byte type) {
		// The version is written as two big-endian bytes, followed by the type byte.
		return "?OTR:" + Base64.toBase64String(new byte[] { (byte) ((version >> 8) & 0xff), (byte) (version & 0xff), type });
	}

}
