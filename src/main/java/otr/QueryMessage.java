/*
 * Parses a query string into a bit set of requested versions, using bits 1, 2 and 4, the same bits
 * WhitespaceTag uses.
 */
package otr;

import java.io.IOException;

/**
 * OTR Query message.
 * 
 */
public class QueryMessage implements IncomingMessage {

	private byte version;

	public QueryMessage(byte version) {
		this.version = version;
	}
	
	public static QueryMessage parse(String messageText) {
		if (messageText.length() < 5)
			return null;
		
		if (!messageText.startsWith("?OTR"))
			return null;
		
		final byte STATE_V = 1;
		final byte STATE_Q = 2;
		final byte STATE_VERSIONS = 3;
		final byte STATE_ERROR = 4;
		byte versions = 0;
		
		byte state = STATE_V ;
		int pos = 4;
		// Scanning starts after "?OTR"; reaching STATE_ERROR stops the loop but still returns the
		// bits gathered so far, so "?OTRv3?" yields 4 and "?OTR?v23?" yields 7.
		while (pos < messageText.length() && state != STATE_ERROR) {
			char c = messageText.charAt(pos);
			
			switch (state) {
			case STATE_V:
				if (c == '?') {
					versions |= 1;
					state = STATE_Q;
					break;
				}
				if (c == 'v') {
					state = STATE_VERSIONS;
					break;
				}
				// Any other character right after the prefix, such as ':', means the text is not a
				// query.
				return null;
			case STATE_Q:
				if (c == 'v') {
					state = STATE_VERSIONS;
					break;
				}
				state = STATE_ERROR;
				break;
			case STATE_VERSIONS:
				if (c == '?') {
					state = STATE_ERROR;
					break;
				}
				if (c == '2'){
					versions |= 2;
					break;
				}
				if (c == '3') { 
					versions |= 4;
					break;
				}
				break;
			}
			
			pos++;
		}

		return new QueryMessage(versions);
	}

	@Override
	public void receive(String msg) throws IOException {
	}
	
}
